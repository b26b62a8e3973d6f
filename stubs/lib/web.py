"""Web stand-ins: the businesses' websites (served from the netns test host), the search
providers Brave (/res/v1/web/search), Serper (/search), Tavily (/search), Firecrawl (/v2/scrape)
and Google Places (New) (/v1/places:searchText). Replaces api.search.brave.com, google.serper.dev,
api.tavily.com, api.firecrawl.dev, places.googleapis.com and the business sites. Data:
data/osm.json + data/web.json (businesses, per-site extras, extra corpus pages)."""
import base64
import html
from urllib.parse import urlsplit

from .common import businesses, category, data, host_of, key_ok, niche_tags, website_of, words


# ---- the businesses' websites -----------------------------------------------------------

def _site_business(host):
    for b in businesses():
        w = website_of(b["tags"])
        if w and host_of(w) == host:
            return b
    return None


def _page(title, body):
    return ("<!doctype html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>%s</body></html>"
            % (html.escape(title), body))


def site_page(host, path):
    """(status, content type, text) of one page of a business site, built from its data."""
    site = data("web.json")["sites"].get(host)
    if site is None:
        return 404, "text/plain", "no such site"
    path = path.split("?", 1)[0].split("#", 1)[0] or "/"
    if moved_to(host, path):  # every path redirects; the server sends moved_to as Location
        return 301, "text/html", _page("Moved", "<h1>Moved</h1>")
    if path == "/robots.txt":
        rules = "".join("Disallow: %s\n" % r for r in site.get("robots", []))
        return 200, "text/plain", "User-agent: *\n" + (rules or "Disallow:\n")
    b = _site_business(host)
    if b is None:
        if path == "/":
            return 200, "text/html", _page(site["title"], "<h1>%s</h1><p>%s</p>" % (site["title"], site["text"]))
        return 404, "text/html", _page("Not found", "<h1>404</h1>")
    t = b["tags"]
    name, city, cat = t["name"], t.get("addr:city", ""), category(t)
    phone = t.get("phone") or t.get("contact:phone") or ""
    nav = '<nav><a href="/">Home</a> | <a href="/about">About us</a> | <a href="/contact">Contact</a></nav>'
    social = "".join('<a href="%s">%s</a> ' % (s, host_of(s)) for s in site.get("social", []))
    if path == "/":
        body = ("<h1>%s</h1>%s<p>%s is a %s in %s. %s</p><p>Call us: %s</p><footer>%s</footer>"
                % (name, nav, name, cat, city, site.get("about", ""), phone, social))
        return 200, "text/html", _page("%s - %s in %s" % (name, cat, city), body)
    if path == "/about":
        return 200, "text/html", _page("About %s" % name, "<h1>About %s</h1>%s<p>%s</p>" % (name, nav, site.get("about", "")))
    if path == "/contact":
        email = site.get("email", "")
        body = ('<h1>Contact %s</h1>%s<p>Address: %s, %s</p><p>Phone: <a href="tel:%s">%s</a></p>'
                '<p>Email: <a href="mailto:%s">%s</a></p>'
                % (name, nav, t.get("addr:street", ""), city, phone.replace(" ", ""), phone, email, email))
        return 200, "text/html", _page("Contact %s" % name, body)
    return 404, "text/html", _page("Not found", "<h1>404</h1>")


def moved_to(host, path):
    """Where a moved site redirects one of its paths, else None."""
    site = data("web.json")["sites"].get(host) or {}
    return site["moved"] + path if "moved" in site else None


def _page_text(host):
    code, _, text = site_page(host, "/")
    about = data("web.json")["sites"].get(host, {}).get("about", "")
    return text if code == 200 else "", about


# ---- search providers --------------------------------------------------------------------

def corpus():
    """(url, title, snippet, text) of every indexed page: each site's home page + web.json pages."""
    docs = []
    for host in data("web.json")["sites"]:
        b = _site_business(host)
        if b is None:
            continue
        t = b["tags"]
        title = "%s - %s in %s" % (t["name"], category(t), t.get("addr:city", ""))
        _, about = _page_text(host)
        snippet = "%s, %s in %s. %s" % (t["name"], category(t), t.get("addr:city", ""), about)
        docs.append(("https://%s/" % host, title, snippet, title + " " + snippet))
    for p in data("web.json")["pages"]:
        docs.append((p["url"], p["title"], p["text"][:200], p["title"] + " " + p["text"]))
    return docs


def rank(query):
    """Pages holding at least one query word, most distinct query words first."""
    q = set(words(query))
    scored = []
    for i, d in enumerate(corpus()):
        score = len(q & set(words(d[3])))
        if score:
            scored.append((-score, i, d))
    scored.sort()
    return [d for _, _, d in scored]


def brave(key, params):
    if not key_ok("brave", key):
        return 422, {"type": "ErrorResponse", "error": {"status": 422, "code": "SUBSCRIPTION_TOKEN_INVALID",
                                                        "detail": "The provided subscription token is invalid."}}
    count = max(1, min(20, int(params.get("count", "20"))))
    hits = rank(params.get("q", ""))[:count]
    return 200, {"type": "search", "query": {"original": params.get("q", "")},
                 "web": {"type": "search", "results": [
                     {"title": d[1], "url": d[0], "description": d[2], "type": "search_result"} for d in hits]}}


def serper(key, body):
    if not key_ok("serper", key):
        return 403, {"message": "Unauthorized.", "statusCode": 403}
    num, page = int(body.get("num", 10)), int(body.get("page", 1))
    hits = rank(body.get("q", ""))[(page - 1) * num:page * num]
    return 200, {"searchParameters": {"q": body.get("q", ""), "gl": body.get("gl"), "num": num, "page": page},
                 "organic": [{"title": d[1], "link": d[0], "snippet": d[2], "position": (page - 1) * num + i + 1}
                             for i, d in enumerate(hits)]}


def tavily(key, body):
    if not key_ok("tavily", key):
        return 401, {"detail": {"error": "Unauthorized: missing or invalid API key."}}
    hits = rank(body.get("query", ""))[:int(body.get("max_results", 5))]
    return 200, {"query": body.get("query", ""), "results": [
        {"title": d[1], "url": d[0], "content": d[3], "score": round(1.0 / (i + 1), 3)} for i, d in enumerate(hits)]}


def firecrawl(key, body):
    if not key_ok("firecrawl", key):
        return 401, {"success": False, "error": "Unauthorized: Invalid token"}
    url = body.get("url", "")
    code, _, text = site_page(host_of(url), urlsplit(url).path or "/")
    if code != 200:
        return 200, {"success": False, "error": "The URL could not be scraped (HTTP %d)" % code}
    return 200, {"success": True, "data": {"html": text, "metadata": {"sourceURL": url, "statusCode": 200}}}


# ---- Google Places (New) text search -----------------------------------------------------

def _place(b):
    t = b["tags"]
    site = website_of(t)
    p = {"id": "ChIJstub-" + b["id"].replace("/", "-"), "displayName": {"text": t["name"], "languageCode": "en"},
         "formattedAddress": ", ".join(x for x in (t.get("addr:street"), t.get("addr:city"), t.get("addr:state")) if x),
         "types": [category(t).replace(" ", "_"), "point_of_interest", "establishment"],
         "primaryTypeDisplayName": {"text": category(t).title(), "languageCode": "en"}}
    phone = t.get("phone") or t.get("contact:phone")
    if phone:
        p["internationalPhoneNumber" if phone.startswith("+") else "nationalPhoneNumber"] = phone
    if site and "facebook.com" not in site:
        p["websiteUri"] = site
    return p


def places(key, mask, body):
    if not key:
        return 403, {"error": {"code": 403, "message": "The request is missing a valid API key.", "status": "PERMISSION_DENIED"}}
    if not key_ok("places", key):
        return 400, {"error": {"code": 400, "message": "API key not valid. Please pass a valid API key.",
                               "status": "INVALID_ARGUMENT"}}
    q = body.get("textQuery", "")
    what, _, where = q.rpartition(" in ") if " in " in q else (q, "", "")
    city = where.split(",")[0].strip().lower()
    tags = niche_tags(what) or niche_tags(what.split(" ", 1)[-1])
    want = set(words(what))
    hits = []
    for b in businesses():
        t = b["tags"]
        if "name" not in t or city and t.get("addr:city", "").lower() != city:
            continue
        by_tag = any(t.get(k) == v for k, _, v in (x.partition("=") for x in tags))
        if by_tag or (want and want & set(words(t["name"] + " " + category(t)))):
            hits.append(_place(b))
    size = max(1, min(20, int(body.get("pageSize", 20))))
    start = int(base64.urlsafe_b64decode(body["pageToken"]).decode()) if body.get("pageToken") else 0
    page = hits[start:start + size]
    fields = [f.strip() for f in (mask or "").split(",") if f.strip()]
    if "*" not in fields:
        page = [{k: v for k, v in p.items() if "places." + k in fields} for p in page]
    out = {"places": page} if page else {}
    if start + size < len(hits) and ("nextPageToken" in fields or "*" in fields):
        out["nextPageToken"] = base64.urlsafe_b64encode(str(start + size).encode()).decode()
    return 200, out
