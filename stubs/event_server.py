#!/usr/bin/env python3
"""Stand-in for the light show's event server (a server that commands other machines, not rebuilt).

Serves the six GETs of EndpointEvent for the one event in EVENT_FILE, read again on each request:
    python3 stubs/event_server.py stubs/event.json 8080
The show starts start_in seconds after this server starts, or after /event/lightshow_start."""
import hashlib, json, sys, time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

started = time.time()
joined = set()


def stamp(seconds):
    return datetime.fromtimestamp(seconds).strftime("%Y-%m-%d %H:%M:%S.%f")[:-3]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        global started
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        with open(sys.argv[1]) as f:
            event = json.load(f)
        start = started + event["start_in"]
        triggers = [{"start": stamp(start + t["at"]), "duration": t["duration"], "level": t["level"]}
                    for t in event["triggers"]]
        checksum = hashlib.md5(json.dumps(triggers).encode()).hexdigest()
        end = start + max((t["at"] + t["duration"] for t in event["triggers"]), default=0)
        known = q.get("eventId") == event["id"]
        show = {"startAt": stamp(start), "isCountdown": time.time() < start, "checksum": checksum}
        route = url.path.rsplit("/", 1)[-1]
        if route == "search" and q.get("eventCode") == event["code"]:
            body = dict(show, eventId=event["id"], title=event["title"], description=event["description"],
                        status=True, joiningOpened=event["joining_opened"])
        elif route == "join" and known and event["joining_opened"]:
            joined.add(q.get("deviceId"))
            body = {"success": True, "successMsg": "Joined"}
        elif route == "join":
            body = {"success": False, "error": True, "errorMsg": "Joining is closed" if known else "No such event"}
        elif route == "ping" and known:
            body = dict(show, status=True, lightshowReady=True)
        elif route == "lightShow" and known:
            body = dict(show, success=True, triggers=triggers)
        elif route == "state" and known:
            body = dict(show, isPaused=event["paused"],
                        isFinished=not event["paused"] and time.time() >= end)
        elif route == "lightshow_start" and known:
            started = time.time()
            body = {"success": True}
        else:
            body = {"error": True, "errorMsg": "No events found" if route == "search" else "No such event"}
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        print("event server:", self.path, flush=True)


HTTPServer(("127.0.0.1", int(sys.argv[2])), Handler).serve_forever()
