"""Shared helpers for the EvtaLio stand-ins (stubs/server.py): data files, word matching,
niche -> OSM tag lookup, API key checks. Python 3.11 standard library only."""
import json
import os
import re
import threading

STUBS = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(STUBS, "data")
RUN = os.path.join(STUBS, "run")
_cache = {}
_lock = threading.Lock()


def data(name):
    """Parsed JSON of stubs/data/<name>, read once."""
    with _lock:
        if name not in _cache:
            with open(os.path.join(DATA, name), encoding="utf-8") as f:
                _cache[name] = json.load(f)
        return _cache[name]


STOP = {"the", "and", "for", "in", "of", "near", "a", "an", "to", "with", "at", "on", "best", "top"}


def words(text):
    """Lower-case word stems: 'Dentists' -> 'dentist'; stop words dropped."""
    out = []
    for w in re.findall(r"[a-z0-9]+", (text or "").lower()):
        if w in STOP:
            continue
        if len(w) > 4 and w.endswith("s") and not w.endswith("ss"):
            w = w[:-1]
        out.append(w)
    return out


def niche_tags(niche):
    """OSM tags ("k=v") for a niche from data/niches.json: exact key, else the first key the niche
    contains or that contains it; [] when unknown."""
    table = data("niches.json")
    n = " ".join((niche or "").lower().split())
    if not n:
        return []
    if n in table:
        return table[n]
    for key, tags in sorted(table.items(), key=lambda kv: -len(kv[0])):
        if key in n or n in key:
            return tags
    return []


def key_ok(provider, key):
    return bool(key) and key in data("keys.json").get(provider, [])


def host_of(url):
    """Host part of a URL or of a bare 'www.x.example/path'."""
    u = (url or "").strip()
    if "://" not in u:
        u = "https://" + u
    return u.split("://", 1)[1].split("/", 1)[0].split(":")[0].lower()


def city_of(tags):
    return tags.get("addr:city", "")


def category(tags):
    """Readable category from the first known tag: amenity=dentist -> 'dentist'."""
    for k in ("healthcare", "amenity", "shop", "leisure", "tourism", "office", "craft"):
        if k in tags:
            return tags[k].replace("_", " ")
    return "business"


def businesses():
    """Every business of the data: OSM elements (osm=True) and the web-only ones of web.json."""
    out = []
    for el in data("osm.json"):
        lat = el.get("lat", el.get("center", {}).get("lat"))
        lon = el.get("lon", el.get("center", {}).get("lon"))
        out.append({"id": "%s/%d" % (el["type"], el["id"]), "osm": el, "lat": lat, "lon": lon, "tags": el["tags"]})
    for b in data("web.json")["businesses"]:
        out.append({"id": b["id"], "osm": None, "lat": b["lat"], "lon": b["lon"], "tags": b["tags"]})
    return out


def website_of(tags):
    w = tags.get("website") or tags.get("contact:website") or tags.get("url")
    if not w:
        return None
    return w if "://" in w else "https://" + w
