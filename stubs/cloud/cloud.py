#!/usr/bin/env python3
# Stand-in for the cloud API that the console talks to, which cannot be reached from here.
# Usage: python3 stubs/cloud/cloud.py PORT [DATA_FILE]   (DATA_FILE defaults to data.json beside
# this file). The data file is read afresh on every request, so editing it changes the next answer:
# {"latestVersion": "...", "portMappings": [records, each with its "token"]}.
#   POST /api/app/port-mapping/load-by-tokens  {"tokens": [...]} -> the records of those tokens
#   GET  /api/app/version/check?clientVersion=X -> whether latestVersion is newer than X
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")


def load_data():
    with open(DATA_FILE, encoding="utf-8") as f:
        return json.load(f)


def version_parts(version):
    return [int(m.group()) if (m := re.match(r"\d+", part)) else 0 for part in version.strip().split(".")]


def is_newer(latest, current):
    a, b = version_parts(latest), version_parts(current)
    width = max(len(a), len(b))
    return a + [0] * (width - len(a)) > b + [0] * (width - len(b))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlparse(self.path).path != "/api/app/port-mapping/load-by-tokens":
            return self.answer(404, {"success": False, "message": "not found"})
        length = int(self.headers.get("Content-Length") or 0)
        try:
            request = json.loads(self.rfile.read(length) or b"null")
            tokens = request["tokens"]
            if not isinstance(tokens, list):
                raise ValueError("tokens must be a list")
        except (ValueError, KeyError, TypeError) as e:
            return self.answer(400, {"success": False, "message": "invalid request: %s" % e})
        records = [r for r in load_data().get("portMappings", []) if r.get("token") in tokens]
        self.answer(200, {"success": True, "message": "found %d port mappings" % len(records), "data": records})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/app/version/check":
            return self.answer(404, {"success": False, "message": "not found"})
        version = parse_qs(url.query).get("clientVersion", [""])[0]
        if not version.strip():
            return self.answer(400, {"success": False, "message": "clientVersion is required"})
        latest = load_data().get("latestVersion", "0")
        self.answer(200, {"success": True, "upgradeAvailable": is_newer(latest, version),
                          "latestVersion": latest, "clientVersion": version})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    print("cloud stand-in on 127.0.0.1:%d, data %s" % (port, DATA_FILE), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
