#!/usr/bin/env python3
"""Stand-in for the hw_agent server, written from the app's callers only.

The real server cannot be had here. This program answers every JSON-RPC path that
net/EvlavexApi.kt posts to (/hw_agent/...), in the envelope that net/OdooJsonRpcClient
speaks: the request is {"jsonrpc": "2.0", "method": "call", "params": {...}, "id": N} and
the reply is {"jsonrpc": "2.0", "id": N, "result": {...}}. Application errors travel inside
"result" the way AgentApiException.fromResponse reads them, e.g.
{"ok": false, "error": "agent_not_found_or_unauthorized", "status": "unauthorized",
 "backoff_sec": 60, "re_register_required": true, "drop_credentials": false}.
Only a malformed request gets a JSON-RPC "error" object.

It keeps real state in memory (agents, tokens, devices, queued jobs, job results, device
profiles and their version, device events, runtime tunables) and a person drives it with a
few plain JSON endpoints of its own:
  POST /admin/jobs      {"agent_id": 1, "job_type": "print", "payload": {...}} -> queues a job
  POST /admin/profiles  {"profiles": {"<local_id>": {...}}} -> replaces them, bumps the version
  POST /admin/tunables  {"heartbeat_interval_sec": 30, ...} -> merged into agent replies (null removes)
  POST /admin/revoke    {"agent_id": 1, "drop_credentials": false} -> the agent's token stops working
  GET  /admin/state     -> the whole state as JSON

Usage: python3 stubs/hw_agent_server.py --port 8069 --user admin:secret [--user other:pw]
It listens on 127.0.0.1 only. Standard library only.
"""

import argparse
import datetime
import json
import secrets
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
STATE = {
    "agents": {},  # agent_id (str) -> agent record, token included
    "devices": {},  # agent_id (str) -> last pushed device list
    "jobs": [],  # job records, oldest first
    "job_results": [],  # every job_result posted, in arrival order
    "profiles": {},  # local_id -> profile dict
    "deleted_local_ids": [],  # ids removed by the last profile change
    "profiles_version": 0,
    "events": [],  # every device event received
    "tunables": {},  # runtime tunables added to agent replies
}
USERS = {}
AUTH_BACKOFF_SEC = 60
REDELIVER_SEC = 120


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="seconds")


def now_ts():
    return datetime.datetime.now(datetime.timezone.utc).timestamp()


def with_tunables(res):
    res.update(STATE["tunables"])
    return res


def profiles_version_text():
    return str(STATE["profiles_version"])


def check_agent(params):
    """Returns (agent, None) when agent_id and token match, else (None, unauthorized result)."""
    agent = STATE["agents"].get(str(params.get("agent_id", "")))
    token = str(params.get("token", ""))
    if agent is None or agent["revoked"] or not token or token != agent["token"]:
        return None, {
            "ok": False,
            "error": "agent_not_found_or_unauthorized",
            "status": "unauthorized",
            "backoff_sec": AUTH_BACKOFF_SEC,
            "re_register_required": True,
            "drop_credentials": bool(agent and agent["drop_credentials"]),
        }
    for key in ("run_id", "agent_version", "agent_platform", "machine_name"):
        if params.get(key):
            agent[key] = params[key]
    if params.get("agent_name"):
        agent["name"] = params["agent_name"]
    agent["last_seen"] = now_iso()
    return agent, None


def rpc_register_with_login(params):
    login = str(params.get("login") or "").strip()
    password = str(params.get("password") or "")
    if not login or not password:
        return {"ok": False, "error": "missing_credentials"}
    if USERS.get(login) != password:
        return {"ok": False, "error": "invalid_credentials"}
    install_id = str(params.get("install_id") or "").strip()
    agent = None
    if install_id:
        agent = next((a for a in STATE["agents"].values() if a["install_id"] == install_id), None)
    if agent is None:
        agent_id = len(STATE["agents"]) + 1
        agent = {"agent_id": agent_id, "install_id": install_id, "created_at": now_iso()}
        STATE["agents"][str(agent_id)] = agent
    agent.update({
        "token": secrets.token_hex(16),
        "revoked": False,
        "drop_credentials": False,
        "login": login,
        "name": params.get("name", ""),
        "machine_name": params.get("machine_name", ""),
        "agent_platform": params.get("agent_platform", ""),
        "agent_features": params.get("agent_features", {}),
        "agent_version": params.get("agent_version", ""),
        "registered_at": now_iso(),
    })
    return {"ok": True, "agent_id": agent["agent_id"], "token": agent["token"]}


def rpc_heartbeat(params, agent):
    agent["last_heartbeat"] = now_iso()
    agent["last_heartbeat_ts_utc"] = params.get("ts_utc", "")
    res = {"ok": True, "agent_id": agent["agent_id"], "server_time": now_iso()}
    if STATE["profiles_version"] > 0:
        res["profiles_version"] = profiles_version_text()
    return with_tunables(res)


def rpc_devices(params, agent):
    devices = params.get("devices")
    if not isinstance(devices, list):
        return {"ok": False, "error": "devices_must_be_a_list"}
    STATE["devices"][str(agent["agent_id"])] = {"received_at": now_iso(), "devices": devices}
    return with_tunables({"ok": True, "count": len(devices)})


def rpc_jobs_pull(params, agent):
    try:
        limit = max(1, int(params.get("limit", 10)))
    except (TypeError, ValueError):
        limit = 10
    now = now_ts()
    handed = []
    for job in STATE["jobs"]:
        if len(handed) >= limit:
            break
        if job["agent_id"] != agent["agent_id"]:
            continue
        # A job handed out that got no result within REDELIVER_SEC is handed out again.
        stale = job["state"] == "sent" and now - job["sent_at_ts"] >= REDELIVER_SEC
        if job["state"] != "queued" and not stale:
            continue
        job["state"] = "sent"
        job["sent_at_ts"] = now
        job["deliveries"] += 1
        job["execution_id"] = uuid.uuid4().hex
        handed.append({
            "job_id": job["job_id"],
            "job_type": job["job_type"],
            "execution_id": job["execution_id"],
            "payload": job["payload"],
        })
    return with_tunables({"ok": True, "jobs": handed})


def rpc_job_result(params, agent):
    job_id = str(params.get("job_id", "")).strip()
    job = next((j for j in STATE["jobs"]
                if str(j["job_id"]) == job_id and j["agent_id"] == agent["agent_id"]), None)
    if job is None:
        return {"ok": False, "error": "job_not_found"}
    record = {k: v for k, v in params.items() if k != "token"}
    record["received_at"] = now_iso()
    STATE["job_results"].append(record)
    job["state"] = "done" if params.get("ok") is True or params.get("state") == "done" else "error"
    job["result_message"] = params.get("result_message", params.get("message", ""))
    job["result"] = record
    return {"ok": True, "job_id": job["job_id"], "state": job["state"]}


def rpc_device_profiles_pull(params, agent):
    current = profiles_version_text()
    res = {"ok": True, "profiles_version": current}
    requested = [d.get("local_id") for d in params.get("devices", []) if isinstance(d, dict)]
    agent["profiles_requested_for"] = requested
    if str(params.get("profiles_version", "")) != current:
        res["profiles"] = STATE["profiles"]
        res["deleted_local_ids"] = STATE["deleted_local_ids"]
    return with_tunables(res)


def rpc_device_event(params, agent):
    events = params.get("events") if isinstance(params.get("events"), list) else [params.get("event")]
    events = [e for e in events if isinstance(e, dict)]
    if not events:
        return {"ok": False, "error": "missing_event"}
    for ev in events:
        STATE["events"].append({"agent_id": agent["agent_id"], "received_at": now_iso(), "event": ev})
    return {"ok": True, "accepted": len(events)}


AGENT_RPC = {
    "/hw_agent/heartbeat": rpc_heartbeat,
    "/hw_agent/devices": rpc_devices,
    "/hw_agent/jobs/pull": rpc_jobs_pull,
    "/hw_agent/job_result": rpc_job_result,
    "/hw_agent/device_profiles/pull": rpc_device_profiles_pull,
    "/hw_agent/device_event": rpc_device_event,
}


def admin_jobs(body):
    agent_id = int(body.get("agent_id", 0))
    if str(agent_id) not in STATE["agents"]:
        return 404, {"ok": False, "error": "unknown agent_id %s" % agent_id}
    payload = body.get("payload", {})
    if not isinstance(payload, dict):
        return 400, {"ok": False, "error": "payload must be an object"}
    job = {
        "job_id": len(STATE["jobs"]) + 1,
        "agent_id": agent_id,
        "job_type": str(body.get("job_type") or "print"),
        "payload": payload,
        "state": "queued",
        "queued_at": now_iso(),
        "sent_at_ts": 0,
        "deliveries": 0,
    }
    STATE["jobs"].append(job)
    return 200, {"ok": True, "job_id": job["job_id"]}


def admin_profiles(body):
    profiles = body.get("profiles")
    if not isinstance(profiles, dict):
        return 400, {"ok": False, "error": "profiles must be an object keyed by local_id"}
    STATE["deleted_local_ids"] = [k for k in STATE["profiles"] if k not in profiles]
    STATE["profiles"] = profiles
    STATE["profiles_version"] += 1
    return 200, {"ok": True, "profiles_version": profiles_version_text()}


def admin_tunables(body):
    for key, value in body.items():
        if value is None:
            STATE["tunables"].pop(key, None)
        else:
            STATE["tunables"][key] = value
    return 200, {"ok": True, "tunables": STATE["tunables"]}


def admin_revoke(body):
    agent = STATE["agents"].get(str(body.get("agent_id", "")))
    if agent is None:
        return 404, {"ok": False, "error": "unknown agent_id"}
    agent["revoked"] = True
    agent["drop_credentials"] = bool(body.get("drop_credentials", False))
    return 200, {"ok": True, "agent_id": agent["agent_id"]}


ADMIN = {
    "/admin/jobs": admin_jobs,
    "/admin/profiles": admin_profiles,
    "/admin/tunables": admin_tunables,
    "/admin/revoke": admin_revoke,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def clean_path(self):
        path = self.path.split("?", 1)[0]
        while "//" in path:
            path = path.replace("//", "/")
        return path.rstrip("/") or "/"

    def send_json(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = self.clean_path()
        if path == "/admin/state":
            with LOCK:
                self.send_json(200, STATE)
        elif path == "/":
            self.send_json(200, {"ok": True, "server": "hw_agent stand-in"})
        else:
            self.send_json(404, {"ok": False, "error": "not found"})

    def do_POST(self):
        path = self.clean_path()
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw.decode("utf-8") or "{}")
        except ValueError:
            body = None
        if path in ADMIN:
            if not isinstance(body, dict):
                self.send_json(400, {"ok": False, "error": "body must be a JSON object"})
                return
            with LOCK:
                try:
                    code, res = ADMIN[path](body)
                except (TypeError, ValueError) as e:
                    code, res = 400, {"ok": False, "error": str(e)}
            self.send_json(code, res)
            return
        if path != "/hw_agent/register_with_login" and path not in AGENT_RPC:
            self.send_json(404, {"jsonrpc": "2.0", "id": None,
                                 "error": {"code": 404, "message": "404: Not Found: " + path, "data": {}}})
            return
        rpc_id = body.get("id") if isinstance(body, dict) else None
        params = body.get("params") if isinstance(body, dict) else None
        if not isinstance(params, dict):
            self.send_json(200, {"jsonrpc": "2.0", "id": rpc_id, "error": {
                "code": -32602, "message": "Invalid request: params must be an object",
                "data": {"name": "invalid_request", "message": "params must be an object"}}})
            return
        with LOCK:
            if path == "/hw_agent/register_with_login":
                result = rpc_register_with_login(params)
            else:
                agent, result = check_agent(params)
                if agent is not None:
                    result = AGENT_RPC[path](params, agent)
        self.send_json(200, {"jsonrpc": "2.0", "id": rpc_id, "result": result})

    def log_message(self, fmt, *args):
        sys.stderr.write("hw_agent stand-in: %s\n" % (fmt % args))


def main():
    global AUTH_BACKOFF_SEC, REDELIVER_SEC
    ap = argparse.ArgumentParser(description="hw_agent server stand-in (127.0.0.1 only)")
    ap.add_argument("--port", type=int, default=8069)
    ap.add_argument("--user", action="append", default=[], metavar="LOGIN:PASSWORD",
                    help="an operator allowed to register agents; repeat for more")
    ap.add_argument("--auth-backoff", type=int, default=60,
                    help="backoff_sec sent with an unauthorized reply")
    ap.add_argument("--redeliver-sec", type=int, default=120,
                    help="a handed-out job with no result after this many seconds is handed out again")
    args = ap.parse_args()
    for item in args.user:
        login, sep, password = item.partition(":")
        if not sep or not login:
            ap.error("--user takes LOGIN:PASSWORD")
        USERS[login] = password
    AUTH_BACKOFF_SEC = args.auth_backoff
    REDELIVER_SEC = args.redeliver_sec
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("hw_agent stand-in on http://127.0.0.1:%d (users: %s)"
          % (server.server_address[1], ", ".join(USERS) or "none"), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
