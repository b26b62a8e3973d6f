"""AI stand-in: a plain rule-based 'model' that answers the app's four prompt kinds (query plan,
OSM tag suggestion, opening rewrite, pitch) with text built from the prompt, in the wire shape of
Gemini generateContent, OpenAI-compatible /chat/completions, Anthropic /v1/messages and the
custom {"prompt"} -> {"text"} endpoint. Replaces generativelanguage.googleapis.com,
api.openai.com, api.anthropic.com; ai.example serves all four shapes. Tags: data/niches.json."""
import re
import time
import uuid

from .common import key_ok, niche_tags


def _field(prompt, label):
    m = re.search(r"^[ \t]*%s:?[ \t]*(.*)$" % re.escape(label), prompt, re.M | re.I)
    return m.group(1).strip() if m else ""


def answer(prompt):
    """The reply text for one prompt."""
    p = prompt or ""
    if "key=value" in p and "niche" in p.lower():
        niche = re.search(r"niche:\s*(.+)", p, re.I).group(1).strip()
        tags = niche_tags(niche)
        return "\n".join(tags) if tags else "No OpenStreetMap tags are known for %s." % niche
    niche, city = _field(p, "Niche"), _field(p, "City")
    name, cat = _field(p, "Business name"), _field(p, "Category") or "local"
    if p.lower().startswith("write up to 5 web search queries"):
        return "\n".join(x % (niche, city) for x in (
            "%s %s", "%s clinic in %s reviews", "%s %s contact details", "affordable %s in %s", "%s in %s city centre"))
    if "rewrite the opening paragraph" in p.lower():
        opening = _field(p, "Current opening")
        offer = _field(p, "What the sender offers (use it only to make the opening relevant)")
        lead = "While looking at %s businesses in %s, I came across %s." % (cat, city, name) if city else \
            "I came across %s." % name
        return " ".join(x for x in (lead, opening or offer) if x)
    if "pitch" in p.lower():
        where = " in %s" % city if city else ""
        return ("Hello %s team! We help %s businesses%s reach more customers with less effort. "
                "Would you be open to a short chat this week?" % (name or "there", cat, where))
    first = p.strip().splitlines()[0] if p.strip() else ""
    return "Noted: %s" % first[:200]


def _usage(prompt, text):
    return len(prompt.split()), len(text.split())


def gemini(path, key, body):
    if not key_ok("gemini", key):
        return 400, {"error": {"code": 400, "message": "API key not valid. Please pass a valid API key.",
                               "status": "INVALID_ARGUMENT",
                               "details": [{"@type": "type.googleapis.com/google.rpc.ErrorInfo", "reason": "API_KEY_INVALID"}]}}
    prompt = "\n".join(part.get("text", "") for c in body.get("contents", []) for part in c.get("parts", []))
    text = answer(prompt)
    i, o = _usage(prompt, text)
    model = path.split("/models/", 1)[-1].split(":", 1)[0]
    return 200, {"candidates": [{"content": {"parts": [{"text": text}], "role": "model"}, "finishReason": "STOP", "index": 0}],
                 "usageMetadata": {"promptTokenCount": i, "candidatesTokenCount": o, "totalTokenCount": i + o},
                 "modelVersion": model}


def openai(key, body):
    if not key_ok("openai", key):
        return 401, {"error": {"message": "Incorrect API key provided.", "type": "invalid_request_error",
                               "param": None, "code": "invalid_api_key"}}
    msgs = [m for m in body.get("messages", []) if m.get("role") == "user"]
    c = msgs[-1].get("content", "") if msgs else ""
    prompt = c if isinstance(c, str) else "\n".join(x.get("text", "") for x in c if isinstance(x, dict))
    text = answer(prompt)
    i, o = _usage(prompt, text)
    return 200, {"id": "chatcmpl-" + uuid.uuid4().hex[:24], "object": "chat.completion", "created": int(time.time()),
                 "model": body.get("model", ""), "choices": [{"index": 0, "message": {"role": "assistant", "content": text},
                                                               "finish_reason": "stop"}],
                 "usage": {"prompt_tokens": i, "completion_tokens": o, "total_tokens": i + o}}


def anthropic(key, body):
    if not key_ok("anthropic", key):
        return 401, {"type": "error", "error": {"type": "authentication_error", "message": "invalid x-api-key"}}
    msgs = [m for m in body.get("messages", []) if m.get("role") == "user"]
    c = msgs[-1].get("content", "") if msgs else ""
    prompt = c if isinstance(c, str) else "\n".join(x.get("text", "") for x in c if isinstance(x, dict))
    text = answer(prompt)
    i, o = _usage(prompt, text)
    return 200, {"id": "msg_" + uuid.uuid4().hex[:24], "type": "message", "role": "assistant", "model": body.get("model", ""),
                 "content": [{"type": "text", "text": text}], "stop_reason": "end_turn", "stop_sequence": None,
                 "usage": {"input_tokens": i, "output_tokens": o}}


def custom(key, body):
    """No key or a listed custom key is accepted; any other bearer key is refused."""
    if key and not key_ok("custom", key):
        return 401, {"error": "invalid api key"}
    return 200, {"text": answer(body.get("prompt", ""))}
