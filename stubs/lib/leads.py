"""Lead server stand-in for the app's server mode (app/data/RemoteApi.kt), served as
https://leads.example/api/... with 'Authorization: Bearer <token>' (token in data/leadserver.json).
Jobs geocode with the Nominatim logic and query the Overpass logic of lib/geo.py over the same OSM
data, add web/places leads from the same businesses when those sources are asked for, and keep
leads, schedules, provider keys, settings and do-not-contact rules in run/leadserver-state.json.
The JSON key "" is read and written exactly as RemoteApi writes and reads it."""
import csv
import io
import json
import os
import threading
import time

from . import geo
from .common import RUN, businesses, category, data, host_of, key_ok, niche_tags, website_of

STATE = os.path.join(RUN, "leadserver-state.json")
PROVIDERS = [("serper", "Serper"), ("tavily", "Tavily"), ("brave", "Brave Search"), ("places", "Google Places"),
             ("firecrawl", "Firecrawl")]
_lock = threading.RLock()
_state = None


def state():
    global _state
    if _state is None:
        try:
            with open(STATE, encoding="utf-8") as f:
                _state = json.load(f)
        except (OSError, ValueError):
            _state = {"next": 1, "jobs": {}, "leads": [], "schedules": [], "keys": {}, "tests": {}, "dnc": [],
                      "config": {"activeProvider": None, "fallbackProvider": None, "usePlaces": False,
                                 "useFirecrawl": False, "depth": 4, "monthlyCap": 0},
                      "settings": {}, "usage": {}, "nicheTags": {}}
    return _state


def save():
    os.makedirs(RUN, exist_ok=True)
    with open(STATE + ".tmp", "w", encoding="utf-8") as f:
        json.dump(_state, f, indent=1)
    os.replace(STATE + ".tmp", STATE)


def next_id(s):
    s["next"] += 1
    return s["next"] - 1


def parse_tags(raw):
    """'k=v' strings -> tags; a malformed one raises ValueError with the server's message."""
    out = []
    for t in raw or []:
        k, eq, v = str(t).partition("=")
        if not eq or not k.strip() or not v.strip():
            raise ValueError("'%s' is not key=value" % t)
        out.append("%s=%s" % (k.strip(), v.strip()))
    return out


def _lead(b, niche, city, origin, via):
    t = b["tags"]
    phone = t.get("phone") or t.get("contact:phone")
    email = t.get("email") or t.get("contact:email")
    site = website_of(t)
    social = site if site and "facebook.com" in site else None
    status = "SOCIAL_ONLY" if social else ("LISTED" if site else "NOT_LISTED")
    sid = {"osm": "osm:%s" % b["id"], "web": "web:%s" % host_of(site or ""), "places": "places:ChIJstub-%s" % b["id"].replace("/", "-")}[origin]
    return {"sourceId": sid, "name": t["name"], "niche": niche, "city": city, "area": t.get("addr:suburb"),
            "address": ", ".join(x for x in (t.get("addr:street"), t.get("addr:city")) if x) or None,
            "phone": phone, "email": email, "website": None if social else site, "websiteStatus": status,
            "phoneSource": origin if phone else None, "emailSource": origin if email else None,
            "status": "NEW", "createdAt": int(time.time() * 1000), "origin": origin, "foundVia": via,
            "sourceUrl": site, "provider": None if origin == "osm" else origin,
            "facebook": social or t.get("contact:facebook"), "instagram": t.get("contact:instagram")}


def _blocked(lead, dnc):
    vals = {(lead.get(k) or "").lower() for k in ("email", "phone", "website")}
    doms = {v.rsplit("@", 1)[-1] for v in vals if "@" in v} | ({host_of(lead["website"])} if lead.get("website") else set())
    return any(d in vals or d in doms for d in dnc)


def run_job(jid):
    s = state()
    with _lock:
        job = s["jobs"][jid]
        job["state"], job["progress"] = "running", "geocoding"
        req = job["request"]
    try:
        warnings = []
        city, cc = req.get("city", ""), (req.get("countryCode") or "").lower()
        place = None
        if req.get("areaId"):
            place = next((p for p in data("gazetteer.json") if geo.area_id(p) == req["areaId"]), None)
        if place is None:
            q = ", ".join(x for x in (city, req.get("state"), req.get("country")) if x)
            hits = [h for h in geo.nominatim_search(q, cc, 10, True) if h["osm_type"] != "node"] or \
                [h for h in geo.nominatim_search(city, cc, 10, True) if h["osm_type"] != "node"]
            if not hits:
                raise RuntimeError("No area found for '%s'" % city)
            place = next(p for p in data("gazetteer.json") if p["osm_id"] == hits[0]["osm_id"])
        tags = req["tags"] or niche_tags(req["niche"])
        if not tags:
            raise RuntimeError("No OSM tags known for niche '%s'" % req["niche"])
        with _lock:
            job["progress"] = "querying OSM"
        filters = "".join('  nwr["%s"="%s"](area.a);\n' % tuple(t.split("=", 1)) for t in tags)
        ql = "[out:json][timeout:90];\narea(%d)->.a;\n(\n%s);\nout tags center 200;" % (geo.area_id(place), filters)
        ids = {"%s/%d" % (e["type"], e["id"]) for e in geo.overpass(ql)["elements"]}
        found = []
        for b in businesses():
            if b["id"] in ids and b["tags"].get("name"):
                found.append(_lead(b, req["niche"], city, "osm", "osm"))
        sources = set(req.get("sources") or [])
        want = {t.split("=", 1)[1] for t in tags}
        for src in ("web", "places"):
            if src not in sources:
                continue
            usable = [p for p in (("serper", "tavily", "brave") if src == "web" else ("places",)) if key_ok(p, s["keys"].get(p))]
            if not usable:
                warnings.append("%s: no working %s key" % (src, "search provider" if src == "web" else "Google Places"))
                continue
            s["usage"][usable[0]] = s["usage"].get(usable[0], 0) + 1
            for b in businesses():
                t = b["tags"]
                if t.get("addr:city", "").lower() == city.lower() and want & set(t.values()) and \
                        (src == "places" or website_of(t)) and b["osm"] is None:
                    found.append(_lead(b, req["niche"], city, src, src))
        f = req.get("filter", "all")
        if f in ("no_website", "without_website"):
            found = [l for l in found if not l["website"]]
        elif f in ("has_website", "with_website"):
            found = [l for l in found if l["website"]]
        with _lock:
            known = {l["sourceId"] for l in s["leads"]}
            dnc = [d["value"] for d in s["dnc"]]
            fresh, seen = [], 0
            for l in found:
                if _blocked(l, dnc):
                    continue
                if l["sourceId"] in known:
                    seen += 1
                    if req.get("excludeSeen", True):
                        continue
                else:
                    s["leads"].append(l)
                fresh.append(l)
            job.update(state="done", progress="done", foundCount=len(fresh),
                       newCount=len([l for l in fresh if l["sourceId"] not in known]), skippedSeen=seen,
                       sources=",".join(sorted(sources | {"osm"})), warnings="\n".join(warnings))
            save()
    except Exception as e:  # the job's failure is reported through its status
        with _lock:
            job.update(state="failed", progress="failed", error=str(e))
            save()


def _status(jid, job):
    return {"": jid, **{k: job.get(k, d) for k, d in (("state", "queued"), ("progress", ""), ("foundCount", 0),
            ("error", ""), ("sources", ""), ("warnings", ""), ("newCount", 0), ("skippedSeen", 0),
            ("rejectedUnrelated", 0))}}


def _location(body):
    return {k: body.get(k) for k in ("city", "country", "countryCode", "state", "areaId", "bbox")}


def handle(method, path, headers, body):
    """(status, content type, payload) for one /api request."""
    if path == "/api/health":
        return 200, "application/json", {"ok": True}
    if headers.get("Authorization", "") != "Bearer " + data("leadserver.json")["token"]:
        return 401, "application/json", {"error": "unauthorized"}
    route, _, query = path.partition("?")
    parts = route.strip("/").split("/")[1:]
    s = state()
    with _lock:
        if route == "/api/leads" and method == "GET":
            return 200, "application/json", s["leads"]
        if route == "/api/leads/export.csv" and method == "GET":
            out = io.StringIO()
            cols = ["sourceId", "name", "niche", "city", "address", "phone", "email", "website", "websiteStatus", "origin"]
            w = csv.writer(out)
            w.writerow(cols)
            for l in s["leads"]:
                w.writerow([l.get(c) or "" for c in cols])
            return 200, "text/csv", out.getvalue()
        if route in ("/api/jobs", "/api/schedules") and method == "POST":
            try:
                tags = parse_tags(body.get(""))
            except ValueError as e:
                return 400, "application/json", {"error": "invalid_tags: %s" % e}
            if not body.get("niche") or not body.get("city"):
                return 400, "application/json", {"error": "niche and city are required"}
            if route == "/api/schedules":
                sid = next_id(s)
                s["schedules"].append({"": sid, "niche": body["niche"], **_location(body), "timeOfDay": body.get("timeOfDay", "09:00"),
                                       "timezone": body.get("timezone", "Asia/Karachi"), "enabled": True,
                                       "sources": ",".join(body.get("sources") or []), "tags": tags})
                save()
                return 201, "application/json", {"": sid}
            jid = next_id(s)
            s["jobs"][str(jid)] = {"state": "queued", "progress": "queued", "request": {
                "niche": body["niche"], **_location(body), "filter": body.get("filter", "all"),
                "excludeSeen": body.get("excludeSeen", True), "sources": body.get("sources") or [], "tags": tags}}
            save()
            threading.Thread(target=run_job, args=(str(jid),), daemon=True).start()
            return 200, "application/json", {"jobId": jid}
        if len(parts) == 2 and parts[0] == "jobs" and method == "GET":
            job = s["jobs"].get(parts[1])
            return (200, "application/json", _status(int(parts[1]), job)) if job else (404, "application/json", {"error": "no such job"})
        if route == "/api/schedules" and method == "GET":
            return 200, "application/json", [{k: v for k, v in x.items() if k not in ("tags", "areaId", "bbox")} for x in s["schedules"]]
        if len(parts) == 2 and parts[0] == "schedules" and method in ("PATCH", "DELETE"):
            item = next((x for x in s["schedules"] if str(x[""]) == parts[1]), None)
            if item is None:
                return 404, "application/json", {"error": "no such schedule"}
            if method == "DELETE":
                s["schedules"].remove(item)
            else:
                item["enabled"] = bool(body.get("enabled", item["enabled"]))
            save()
            return 200, "application/json", {"": True}
        if route == "/api/do-not-contact" and method == "POST":
            v = (body.get("value") or "").strip().lower()
            if not v:
                return 400, "application/json", {"error": "value is required"}
            if v not in [d["value"] for d in s["dnc"]]:
                s["dnc"].append({"value": v, "reason": body.get("reason"), "at": int(time.time() * 1000)})
                save()
            return 200, "application/json", {"": True}
        if route == "/api/providers" and method == "GET":
            items = []
            for pid, label in PROVIDERS:
                k, t = s["keys"].get(pid), s["tests"].get(pid, {})
                it = {"": pid, "label": label, "configured": bool(k)}
                if k:
                    it["last4"] = k[-4:]
                if t:
                    it.update(lastTestOk=t["ok"], lastTestAt=t["at"])
                items.append(it)
            return 200, "application/json", {"providers": items, **s["config"], "usage": s["usage"],
                                             "aiKeyConfigured": bool(s["settings"].get("apiKey"))}
        if route == "/api/providers/config" and method == "PUT":
            for k in s["config"]:
                if k in body:
                    s["config"][k] = body[k]
            save()
            return 200, "application/json", {"": True}
        if len(parts) == 3 and parts[0] == "providers" and parts[1] in dict(PROVIDERS):
            pid = parts[1]
            if parts[2] == "key" and method == "PUT":
                key = (body.get("apiKey") or "").strip()
                if not key:
                    return 400, "application/json", {"error": "apiKey is required"}
                s["keys"][pid] = key
                s["tests"].pop(pid, None)
                save()
                return 200, "application/json", {"": True}
            if parts[2] == "key" and method == "DELETE":
                s["keys"].pop(pid, None)
                s["tests"].pop(pid, None)
                save()
                return 200, "application/json", {"": True}
            if parts[2] == "test" and method == "POST":
                key = s["keys"].get(pid)
                ok = key_ok(pid, key)
                kind = None if ok else ("AUTH" if key else "NOT_CONFIGURED")
                s["tests"][pid] = {"ok": ok, "at": int(time.time() * 1000)}
                save()
                msg = "%s key works" % dict(PROVIDERS)[pid] if ok else ("%s refused the key" % dict(PROVIDERS)[pid] if key else "No key saved")
                return 200, "application/json", {"": ok, "kind": kind, "message": msg}
        if route == "/api/settings" and method == "PUT":
            for k in ("ai_provider", "baseUrl", "ai_model", "apiKey"):
                if k in body:
                    s["settings"][k] = body[k]
            save()
            return 200, "application/json", {"": True}
        if route == "/api/settings/test-key" and method == "POST":
            st = s["settings"]
            typ = {"openai_compatible": "openai"}.get(st.get("ai_provider"), st.get("ai_provider") or "gemini")
            return 200, "application/json", {"": key_ok(typ, st.get("apiKey"))}
        if route == "/api/niche-tags" and method == "GET":
            from urllib.parse import parse_qs
            niche = parse_qs(query).get("niche", [""])[0]
            return 200, "application/json", _niche_state(s, niche)
        if route == "/api/niche-tags" and method == "PUT":
            try:
                s["nicheTags"][(body.get("niche") or "").strip().lower()] = parse_tags(body.get("tags"))
            except ValueError as e:
                return 400, "application/json", {"error": "invalid_tags: %s" % e}
            save()
            return 200, "application/json", _niche_state(s, body.get("niche", ""))
        if route == "/api/niche-tags/suggest" and method == "POST":
            tags = niche_tags(body.get("niche", ""))
            return 200, "application/json", {"tags": tags, "source": "builtin" if tags else "none", "saved": False,
                                             "message": "" if tags else "No tags known for this niche"}
    return 404, "application/json", {"error": "not found"}


def _niche_state(s, niche):
    saved = s["nicheTags"].get(niche.strip().lower())
    tags = saved if saved is not None else niche_tags(niche)
    return {"niche": niche, "known": bool(tags), "source": "saved" if saved is not None else ("builtin" if tags else "none"),
            "tags": tags}
