"""OSM stand-ins: Nominatim /search, Photon /api and Overpass /api/interpreter.
Replaces nominatim.openstreetmap.org, photon.komoot.io and overpass-api.de (plus the mirrors
overpass.kumi.systems and maps.mail.ru). Answers come from data/gazetteer.json (places) and
data/osm.json (OSM elements)."""
import math
import re

from .common import data


def area_id(p):
    if p["osm_type"] == "relation":
        return 3600000000 + p["osm_id"]
    if p["osm_type"] == "way":
        return 2400000000 + p["osm_id"]
    return None


def _address(p):
    a = {"city": p["name"], "county": p.get("county"), "state": p.get("state"),
         "country": p["country"], "country_code": p["cc"]}
    return {k: v for k, v in a.items() if v}


def _display(p):
    return ", ".join(x for x in (p["name"], p.get("county"), p.get("state"), p["country"]) if x)


def _matches(p, parts):
    """First query part names the place; every further part must name its state, county or country."""
    if not parts or p["name"].lower() != parts[0].lower():
        return False
    known = {(p.get(k) or "").lower() for k in ("state", "county", "country", "cc")}
    return all(x.lower() in known for x in parts[1:])


def nominatim_search(q, countrycodes=None, limit=10, addressdetails=False):
    parts = [x.strip() for x in (q or "").split(",") if x.strip()]
    ccs = {c.strip().lower() for c in (countrycodes or "").split(",") if c.strip()}
    out = []
    for i, p in enumerate(data("gazetteer.json")):
        if not _matches(p, parts) or (ccs and p["cc"] not in ccs):
            continue
        b = p["bbox"]
        hit = {"place_id": 100000 + i, "licence": "Data (c) OpenStreetMap contributors, ODbL 1.0 (stand-in)",
               "osm_type": p["osm_type"], "osm_id": p["osm_id"], "lat": str(p["lat"]), "lon": str(p["lon"]),
               "class": p["class"], "type": p["type"], "place_rank": 16,
               "importance": 0.7 if p["osm_type"] == "relation" else 0.5, "addresstype": p.get("place", p["type"]),
               "name": p["name"], "display_name": _display(p), "boundingbox": [str(x) for x in b]}
        if addressdetails:
            hit["address"] = _address(p)
        out.append(hit)
    out.sort(key=lambda h: -h["importance"])
    return out[:max(1, int(limit))]


def photon(q, limit=15):
    """Prefix search on the first part of q; the other parts (state, country) rank matches first."""
    parts = [x.strip().lower() for x in (q or "").split(",") if x.strip()]
    if not parts:
        return {"type": "FeatureCollection", "features": []}
    scored = []
    for p in data("gazetteer.json"):
        name = p["name"].lower()
        if not (name.startswith(parts[0]) or parts[0] in name):
            continue
        known = {(p.get(k) or "").lower() for k in ("state", "county", "country")}
        score = sum(1 for x in parts[1:] if x in known) + (2 if name == parts[0] else 0)
        b = p["bbox"]
        props = {"osm_type": p["osm_type"][0].upper(), "osm_id": p["osm_id"], "osm_key": "place",
                 "osm_value": p.get("place", p["type"]), "type": p.get("place", p["type"]), "name": p["name"],
                 "country": p["country"], "countrycode": p["cc"].upper(), "state": p.get("state"),
                 "county": p.get("county"), "extent": [b[2], b[1], b[3], b[0]]}
        scored.append((-score, {"type": "Feature", "geometry": {"type": "Point", "coordinates": [p["lon"], p["lat"]]},
                                "properties": {k: v for k, v in props.items() if v is not None}}))
    scored.sort(key=lambda s: s[0])
    return {"type": "FeatureCollection", "features": [f for _, f in scored][:max(1, int(limit))]}


# ---- Overpass QL -------------------------------------------------------------------------

class QlError(Exception):
    pass


_STMT = re.compile(r"\b(nwr|node|way|relation|nw|nr|wr)\s*((?:\[[^\]]*\]\s*)+)\(([^)]*)\)\s*;")
_FILTER = re.compile(r'\[\s*"?([^"=~!\]]+?)"?\s*(?:(=|!=|~)\s*"?([^"\]]*)"?\s*)?\]')
_AREA = re.compile(r"area\s*\(\s*(\d+)\s*\)\s*->\s*\.(\w+)\s*;")
_OUT = re.compile(r"\bout\b([^;]*);")


def _dist_m(lat1, lon1, lat2, lon2):
    r = 6371000.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))


def _in_bbox(lat, lon, s, w, n, e):
    return lat is not None and s <= lat <= n and w <= lon <= e


def _spatial(clause, areas):
    """A predicate (lat, lon) -> bool for '(area.a)', '(s,w,n,e)' or '(around:r,lat,lon)'."""
    c = clause.replace(" ", "").replace("\n", "")
    if c.startswith("area."):
        aid = areas.get(c[5:])
        if aid is None:
            raise QlError("Unknown set '%s'" % c[5:])
        places = [p for p in data("gazetteer.json") if area_id(p) == aid]
        boxes = [(b[0], b[2], b[1], b[3]) for b in (p["bbox"] for p in places)]  # -> s, w, n, e
        return lambda la, lo: any(_in_bbox(la, lo, *box) for box in boxes)
    if c.startswith("around:"):
        r, la0, lo0 = (float(x) for x in c[7:].split(","))
        return lambda la, lo: la is not None and _dist_m(la, lo, la0, lo0) <= r
    try:
        s, w, n, e = (float(x) for x in c.split(","))
    except ValueError:
        raise QlError("parse error: unknown clause (%s)" % clause)
    return lambda la, lo: _in_bbox(la, lo, s, w, n, e)


def _tag_ok(tags, key, op, val):
    if op is None:
        return key in tags
    if op == "=":
        return tags.get(key) == val
    if op == "!=":
        return tags.get(key) != val
    return key in tags and re.search(val, tags[key]) is not None


def overpass(ql):
    """Runs the union of the query's nwr statements over data/osm.json; returns the JSON reply."""
    if "[out:json]" not in ql.replace(" ", ""):
        raise QlError("only [out:json] is served by this stand-in")
    areas = {m.group(2): int(m.group(1)) for m in _AREA.finditer(ql)}
    stmts = list(_STMT.finditer(ql))
    if not stmts:
        raise QlError("parse error: no query statement")
    outs = _OUT.findall(ql)
    nums = re.findall(r"\d+", outs[-1]) if outs else []
    limit = int(nums[-1]) if nums else None
    center = bool(outs) and "center" in outs[-1]
    found, seen = [], set()
    for m in stmts:
        kinds = {"nwr": "node way relation", "nw": "node way", "nr": "node relation",
                 "wr": "way relation"}.get(m.group(1), m.group(1)).split()
        filters = [(k.strip(), op or None, v) for k, op, v in _FILTER.findall(m.group(2))]
        where = _spatial(m.group(3), areas)
        for el in data("osm.json"):
            lat = el.get("lat", el.get("center", {}).get("lat"))
            lon = el.get("lon", el.get("center", {}).get("lon"))
            key = (el["type"], el["id"])
            if el["type"] not in kinds or key in seen or not where(lat, lon):
                continue
            if all(_tag_ok(el["tags"], k, op, v) for k, op, v in filters):
                seen.add(key)
                found.append(el)
    elements = []
    for el in found[:limit] if limit is not None else found:
        o = {"type": el["type"], "id": el["id"]}
        if el["type"] == "node":
            o.update(lat=el["lat"], lon=el["lon"])
        elif center:
            o["center"] = el["center"]
        o["tags"] = el["tags"]
        elements.append(o)
    return {"version": 0.6, "generator": "Overpass API stand-in (EvtaLio stubs)",
            "osm3s": {"copyright": "The data included in this document is from www.openstreetmap.org."},
            "elements": elements}
