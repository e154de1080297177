#!/usr/bin/env python3
"""Stand-in for the app's update server (for this machine only; python3 standard library).

Usage: serve.py <folder>
Binds 127.0.0.1 on a port chosen at start and prints "PORT <n>" as its first stdout line. GET and
HEAD of any path answer with the file named by the path's last segment in <folder> (so
/update/test/1.0/dev-x/dataset.xml serves <folder>/dataset.xml), 404 otherwise. Runs until killed.
"""
import http.server
import os
import sys
import urllib.parse

TYPES = {".xml": "application/xml", ".zip": "application/zip"}


class Handler(http.server.BaseHTTPRequestHandler):
    def send_file(self, with_body):
        name = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path).split("/")[-1]
        path = os.path.join(self.server.folder, name)
        if not name or name in (".", "..") or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", TYPES.get(os.path.splitext(name)[1], "application/octet-stream"))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if with_body:
            self.wfile.write(data)

    def do_GET(self):
        self.send_file(True)

    def do_HEAD(self):
        self.send_file(False)

    def log_message(self, format, *args):
        pass


def main():
    if len(sys.argv) != 2 or not os.path.isdir(sys.argv[1]):
        sys.exit("usage: serve.py <folder>")
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    server.folder = os.path.abspath(sys.argv[1])
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
