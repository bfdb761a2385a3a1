#!/usr/bin/env python3
"""Stand-in for the app's backend API and for the country look-up service, neither of which can be
reached here. It answers every call the app makes from the data file beside it (data.json), serves
the files under files/ (the stream playlist), and keeps the headers of each request it received,
which GET /received returns.

Usage: server.py [port]   (port 0 picks a free one; the chosen port is printed on the first line)
"""
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json")) as f:
    DATA = json.load(f)
RECEIVED = []
LOCK = threading.Lock()


def config(cc):
    answer = dict(DATA["config"]["default"])
    answer.update(DATA["config"]["countries"].get(cc, {}))
    return answer


def games(form):
    league = form.get("league_id", "")
    country = form.get("country_restriction", "")
    return [{k: v for k, v in g.items() if k not in ("league_id", "restricted")}
            for g in DATA["games"]
            if str(g["league_id"]) == league and country not in g.get("restricted", [])]


def table(table_id):
    for t in DATA["tables"]:
        if str(t["id"]) == table_id:
            return t["standings"]
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type="application/json"):
        # "{server}" in the data stands for this server's own address.
        server = "http://%s:%d" % self.server.server_address
        data = body if isinstance(body, bytes) else json.dumps(body).replace("{server}", server).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, form):
        path = urlparse(self.path).path
        with LOCK:
            RECEIVED.append({"method": self.command, "path": path, "headers": dict(self.headers)})
        api = path.split("/api/", 1)[1] if "/api/" in path else None
        if path == "/json":
            found = DATA["lookup"].get(self.client_address[0])
            return self.answer(200, found) if found else self.answer(404, {"status": "fail"})
        if path == "/received":
            with LOCK:
                return self.answer(200, RECEIVED)
        if path.startswith("/files/"):
            name = os.path.join(HERE, "files", os.path.basename(path))
            if os.path.isfile(name):
                with open(name, "rb") as f:
                    return self.answer(200, f.read(), "application/vnd.apple.mpegurl")
            return self.answer(404, {"error": "no such file"})
        if api == "buzz1/config" and self.command == "POST":
            return self.answer(200, config(form.get("cc", "")))
        if api == "leagues":
            return self.answer(200, DATA["leagues"])
        if api == "gamesByLeagueId" and self.command == "POST":
            return self.answer(200, games(form))
        if api == "news":
            return self.answer(200, DATA["news"])
        if api == "league/tables/home" and DATA["tables"]:
            return self.answer(200, {"tables": [{"id": t["id"], "name": t["name"]} for t in DATA["tables"]],
                                     "standings": DATA["tables"][0]["standings"]})
        match = re.fullmatch(r"league/tables/([^/]+)", api or "")
        found = table(match.group(1)) if match else None
        if found is not None:
            return self.answer(200, found)
        return self.answer(404, {"error": "not found"})

    def do_GET(self):
        self.route({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        body = self.rfile.read(length).decode()
        self.route({k: v[0] for k, v in parse_qs(body).items()})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
