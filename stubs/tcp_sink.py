#!/usr/bin/env python3
"""Stand-in for a raw TCP device (a network printer on 9100-9103, a ZK terminal on 4370-4372).

No such device is available here. This program accepts connections on a loopback port and
appends every byte it receives to a file, so a person can read what the app sent
(e.g. `xxd /tmp/printer.bin`). It never answers anything back.

Usage: python3 stubs/tcp_sink.py --port 9100 --out /tmp/printer.bin
It listens on 127.0.0.1 only. Standard library only.
"""

import argparse
import socketserver
import sys
import threading

WRITE_LOCK = threading.Lock()


class SinkHandler(socketserver.BaseRequestHandler):
    def handle(self):
        total = 0
        while True:
            chunk = self.request.recv(65536)
            if not chunk:
                break
            with WRITE_LOCK, open(self.server.out_path, "ab") as f:
                f.write(chunk)
            total += len(chunk)
        sys.stderr.write("tcp sink: %s:%d sent %d bytes\n" % (self.client_address + (total,)))


class SinkServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    ap = argparse.ArgumentParser(description="raw TCP device stand-in (127.0.0.1 only)")
    ap.add_argument("--port", type=int, default=9100)
    ap.add_argument("--out", required=True, help="file that every received byte is appended to")
    args = ap.parse_args()
    server = SinkServer(("127.0.0.1", args.port), SinkHandler)
    server.out_path = args.out
    print("tcp sink on 127.0.0.1:%d -> %s" % (server.server_address[1], args.out), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
