#!/usr/bin/env python3
"""Stand-in for the SDK's REST API server: not the real server, a small in-memory replacement of it.

It serves under /apiv1/ the requests that the SDK's services (request/service/) send, and answers
JSON with the keys of the SDK's entities. Everything is kept in memory and computed from earlier
requests. The confirmation code that the real server would send by SMS is printed here instead.

    python3 stubs/api_server.py [port]        (default port 8060, on 127.0.0.1)
"""
import base64
import hashlib
import hmac
import json
import re
import secrets
import sys
import threading
from datetime import datetime, timedelta, timezone
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PREFIX = "/apiv1/"
REPORT_REASONS = {"pornography", "violation", "racism", "spam", "illegal"}
JWT_KEY = secrets.token_bytes(32)


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Store:
    def __init__(self):
        self.lock = threading.Lock()
        self.ids = {}
        self.members = {}
        self.codes = {}
        self.channels = {}
        self.links = {}
        self.posts = {}
        self.media = {}
        self.files = {}
        self.tags = {}
        self.reports = []

    def next_id(self, kind):
        self.ids[kind] = self.ids.get(kind, 0) + 1
        return self.ids[kind]


store = Store()


def now():
    return datetime.now(timezone.utc)


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def make_token(member_id):
    header = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    payload = b64(json.dumps({"id": str(member_id), "iat": int(now().timestamp())}).encode())
    signature = hmac.new(JWT_KEY, f"{header}.{payload}".encode(), hashlib.sha256).digest()
    return f"{header}.{payload}.{b64(signature)}"


def token_member_id(token):
    try:
        header, payload, signature = token.split(".")
        expected = hmac.new(JWT_KEY, f"{header}.{payload}".encode(), hashlib.sha256).digest()
        if not hmac.compare_digest(b64(expected), signature):
            return None
        return int(json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))["id"])
    except (ValueError, KeyError, TypeError):
        return None


def matches(value, pattern):
    """A pattern that starts with %~ matches a case-insensitive part of the text; any other, the whole."""
    if value is None:
        return False
    if pattern.startswith("%~"):
        return pattern[2:].lower() in value.lower()
    return value == pattern


def sort_items(items, sort):
    for key in reversed([k for k in (sort or "").split(",") if k]):
        field = key.lstrip("-")
        items = sorted(items, key=lambda item: (item.get(field) is not None, item.get(field) or 0),
                       reverse=key.startswith("-"))
    return items


def page(items, query):
    skip = int(query.get("skip", 0))
    take = int(query.get("take", len(items)))
    if skip < 0 or take < 0:
        raise ApiError(400, "skip and take must not be negative")
    return items[skip:skip + take]


def listing(items, query, sort, to_json=lambda item: item):
    return 200, [to_json(item) for item in page(sort_items(items, sort), query)]


def channel_json(channel):
    return {k: v for k, v in channel.items() if k != "ownerId"}


def post_json(post):
    result = dict(post)
    result["channel"] = channel_json(store.channels[post["channelId"]])
    result["channelId"] = str(post["channelId"])
    result["views"] = str(post["views"])
    result["media"] = store.media.get(post["mediaId"])
    result["tags"] = [tag_json(name) for name in post["tags"]]
    result["authorMember"] = store.members[post["authorMemberId"]]
    result["authorMemberId"] = str(post["authorMemberId"])
    del result["mediaId"], result["created"]
    return result


def tag_json(name):
    count = sum(1 for post in store.posts.values() if name in post["tags"])
    return {"id": store.tags[name], "tag": name, "postsCount": count, "url": "tag/" + name}


def set_content(post, content, media_id):
    if not content:
        raise ApiError(400, "content is required")
    if media_id not in (None, "") and int(media_id) not in store.media:
        raise ApiError(404, "media not found")
    post["content"] = content
    post["mediaId"] = int(media_id) if media_id not in (None, "") else None
    post["tags"] = list(dict.fromkeys(re.findall(r"#(\w+)", content)))
    for name in post["tags"]:
        store.tags.setdefault(name, store.next_id("tag"))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    routes = []

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def handle_request(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length else b""
        if not url.path.startswith(PREFIX):
            return self.send(404, {"message": "not found"})
        path = url.path[len(PREFIX):]
        for method, pattern, handler in self.routes:
            match = re.fullmatch(pattern, path)
            if method == self.command and match:
                try:
                    with store.lock:
                        status, result = handler(self, *match.groups())
                except ApiError as error:
                    status, result = error.status, {"message": str(error)}
                except (ValueError, KeyError) as error:
                    status, result = 400, {"message": "invalid request: %s" % error}
                return self.send(status, result)
        self.send(404, {"message": "no such request"})

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_request

    def send(self, status, result):
        data = b"" if result is None else json.dumps(result).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode(), keep_blank_values=True).items()}

    def json_body(self):
        body = json.loads(self.body or b"{}")
        if not isinstance(body, dict):
            raise ApiError(400, "a JSON object is required")
        return body

    def files(self):
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        message = BytesParser(policy=policy.default).parsebytes(head + self.body)
        if not message.is_multipart():
            raise ApiError(400, "a multipart body is required")
        return {part.get_param("name", header="content-disposition"): (part.get_filename(), part.get_payload(decode=True))
                for part in message.iter_parts()}

    def me(self):
        member_id = token_member_id(self.headers.get("Authorization") or "")
        if member_id not in store.members:
            raise ApiError(401, "a valid access token is required")
        return store.members[member_id]

    def owned(self, table, item_id, owner_key, what):
        member = self.me()
        item = table.get(int(item_id))
        if item is None:
            raise ApiError(404, what + " not found")
        if item[owner_key] != member["id"]:
            raise ApiError(403, "the %s belongs to another member" % what)
        return item

    def own_channel(self, channel_id):
        return self.owned(store.channels, channel_id, "ownerId", "channel")

    def own_post(self, post_id):
        return self.owned(store.posts, post_id, "authorMemberId", "post")

    def own_link(self, link_id):
        link = store.links.get(int(link_id))
        if link is None:
            raise ApiError(404, "external link not found")
        self.own_channel(link["channelId"])
        return link


def route(method, pattern):
    def register(handler):
        Handler.routes.append((method, pattern + "/?", handler))
        return handler
    return register


def member_by_mobile(mobile):
    if not mobile:
        raise ApiError(400, "mobile is required")
    return next((m for m in store.members.values() if m["mobile"] == mobile), None)


@route("POST", r"user")
def register(request):
    mobile = request.form().get("mobile")
    if member_by_mobile(mobile) is not None:
        raise ApiError(400, "mobile is already registered")
    member_id = store.next_id("member")
    store.members[member_id] = {"id": member_id, "mobile": mobile, "firstName": None, "lastName": None,
                                "fullName": None, "email": None, "isMobileVerified": False,
                                "createdAt": now().isoformat()}
    return 204, None


@route("POST", r"member/verify/mobile")
def verify_mobile(request):
    mobile = request.form().get("mobile")
    if member_by_mobile(mobile) is None:
        raise ApiError(404, "mobile is not registered")
    store.codes[mobile] = "%06d" % secrets.randbelow(1000000)
    print("confirmation code for %s: %s" % (mobile, store.codes[mobile]), flush=True)
    return 204, None


@route("POST", r"session")
def login(request):
    form = request.form()
    member = member_by_mobile(form.get("mobile"))
    if member is None:
        raise ApiError(404, "mobile is not registered")
    code = store.codes.get(member["mobile"])
    if code is None or not hmac.compare_digest(code, form.get("confirmationCode", "")):
        raise ApiError(470, "wrong confirmation code")
    del store.codes[member["mobile"]]
    member["isMobileVerified"] = True
    return 200, {"accessToken": make_token(member["id"]), "member": member}


@route("HEAD", r"member/email")
def email_taken(request):
    email = request.query.get("email")
    if not email:
        raise ApiError(400, "email is required")
    taken = any(m["email"] == email for m in store.members.values())
    return (200 if taken else 404), None


@route("GET", r"member/me")
def current_member(request):
    return 200, request.me()


@route("PUT", r"member/me")
def update_member(request):
    member = request.me()
    body = request.json_body()
    for key in ("firstName", "lastName", "email"):
        if key in body:
            if body[key] is not None and not isinstance(body[key], str):
                raise ApiError(400, key + " must be text")
            member[key] = body[key]
    member["fullName"] = " ".join(n for n in (member["firstName"], member["lastName"]) if n) or None
    member["modifiedAt"] = now().isoformat()
    return 200, member


@route("POST", r"channel")
def create_channel(request):
    member = request.me()
    form = request.form()
    title, name = form.get("title"), form.get("name")
    if not title or not name:
        raise ApiError(400, "title and name are required")
    if any(c["name"] == name for c in store.channels.values()):
        raise ApiError(400, "the name is taken")
    channel_id = store.next_id("channel")
    store.channels[channel_id] = {"id": channel_id, "title": title, "name": name, "description": None,
                                  "address": None, "postalCode": None, "mapLat": None, "mapLng": None,
                                  "mapZoom": None, "avatar": None, "cover": None, "ownerId": member["id"],
                                  "createdAt": now().isoformat(), "lastPostInsertedAt": None}
    return 200, channel_json(store.channels[channel_id])


@route("GET", r"channel")
def list_channels(request):
    channels = [c for c in store.channels.values()
                if all(matches(c[key], request.query[key]) for key in ("title", "name") if key in request.query)]
    return listing(channels, request.query, request.query.get("sort"), channel_json)


@route("GET", r"channel/(\d+)")
def get_channel(request, channel_id):
    channel = store.channels.get(int(channel_id))
    if channel is None:
        raise ApiError(404, "channel not found")
    return 200, channel_json(channel)


@route("GET", r"member/channel")
def my_channels(request):
    member = request.me()
    channels = [c for c in store.channels.values() if c["ownerId"] == member["id"]]
    return listing(channels, request.query, request.query.get("sort"), channel_json)


@route("PUT", r"channel/(\d+)")
def update_channel(request, channel_id):
    channel = request.own_channel(channel_id)
    if request.headers.get("Content-Type", "").startswith("multipart/"):
        for part, (filename, data) in request.files().items():
            if part not in ("avatar", "cover"):
                raise ApiError(400, "unknown part " + str(part))
            image_id = store.next_id("image")
            channel[part] = {"id": image_id, "url": "%s/%d/%s" % (part, image_id, filename)}
            store.files[(part, image_id)] = data
        return 200, channel_json(channel)
    body = request.json_body()
    fields = {"title": str, "description": str, "address": str, "postalCode": str,
              "mapLat": (int, float), "mapLng": (int, float), "mapZoom": (int, float), "avatar": type(None), "cover": type(None)}
    for key, value in body.items():
        if key not in fields or (value is not None and not isinstance(value, fields[key])):
            raise ApiError(400, "invalid field " + key)
    if "title" in body and not body["title"]:
        raise ApiError(400, "title is required")
    channel.update(body)
    return 200, channel_json(channel)


@route("HEAD", r"channel/name/([^/]+)")
def channel_name_taken(request, name):
    return (200 if any(c["name"] == name for c in store.channels.values()) else 404), None


@route("GET", r"channel/(\d+)/external_link")
def list_links(request, channel_id):
    if int(channel_id) not in store.channels:
        raise ApiError(404, "channel not found")
    links = [l for l in store.links.values() if l["channelId"] == int(channel_id)]
    return listing(links, request.query, request.query.get("sort"))


def link_fields(request):
    form = request.form()
    if not form.get("type") or not form.get("value"):
        raise ApiError(400, "type and value are required")
    return {"type": form["type"], "value": form["value"]}


@route("POST", r"channel/(\d+)/external_link")
def add_link(request, channel_id):
    channel = request.own_channel(channel_id)
    link = {"channelId": channel["id"], "createdAt": now().isoformat(), **link_fields(request)}
    link["id"] = store.next_id("link")
    store.links[link["id"]] = link
    return 200, link


@route("PUT", r"channel/external_link/(\d+)")
def update_link(request, link_id):
    link = request.own_link(link_id)
    link.update(link_fields(request))
    return 200, link


@route("DELETE", r"channel/external_link/(\d+)")
def delete_link(request, link_id):
    del store.links[request.own_link(link_id)["id"]]
    return 204, None


@route("POST", r"media")
def upload_media(request):
    request.me()
    files = request.files()
    if "file" not in files:
        raise ApiError(400, "the file part is required")
    filename, data = files["file"]
    media_id = store.next_id("media")
    store.media[media_id] = {"id": media_id, "url": "media/%d/%s" % (media_id, filename)}
    store.files[("media", media_id)] = data
    return 200, store.media[media_id]


@route("POST", r"channel/(\d+)/post")
def send_post(request, channel_id):
    channel = request.own_channel(channel_id)
    form = request.form()
    created = now()
    post = {"id": store.next_id("post"), "hashId": secrets.token_hex(5), "channelId": channel["id"],
            "authorMemberId": channel["ownerId"], "views": 0, "createdAt": created.isoformat(),
            "created": created}
    set_content(post, form.get("content"), form.get("mediaId"))
    store.posts[post["id"]] = post
    channel["lastPostInsertedAt"] = post["createdAt"]
    return 200, post_json(post)


@route("GET", r"post/most_viewed/(day|week|month)")
def most_viewed(request, period):
    since = now() - timedelta(days={"day": 1, "week": 7, "month": 30}[period])
    posts = [p for p in store.posts.values() if p["created"] >= since]
    return listing(posts, request.query, "-views,-createdAt", post_json)


@route("GET", r"channel/(\d+)/post")
def channel_posts(request, channel_id):
    if int(channel_id) not in store.channels:
        raise ApiError(404, "channel not found")
    posts = [p for p in store.posts.values() if p["channelId"] == int(channel_id)]
    return listing(posts, request.query, request.query.get("sort", "-createdAt,id"), post_json)


@route("GET", r"post")
def tag_posts(request):
    tag = request.query.get("tag", "").lstrip("#")
    posts = [p for p in store.posts.values() if tag in p["tags"]]
    return listing(posts, request.query, request.query.get("sort", "-createdAt,id"), post_json)


@route("GET", r"post/([^/]+)")
def post_by_hash_id(request, hash_id):
    post = next((p for p in store.posts.values() if p["hashId"] == hash_id), None)
    if post is None:
        raise ApiError(404, "post not found")
    return 200, post_json(post)


@route("POST", r"post/(\d+)/view")
def view_post(request, post_id):
    post = store.posts.get(int(post_id))
    if post is None:
        raise ApiError(404, "post not found")
    post["views"] += 1
    return 204, None


@route("PUT", r"post/(\d+)")
def update_post(request, post_id):
    post = request.own_post(post_id)
    body = request.json_body()
    set_content(post, body.get("content"), body.get("mediaId"))
    return 200, post_json(post)


@route("DELETE", r"post/(\d+)")
def delete_post(request, post_id):
    del store.posts[request.own_post(post_id)["id"]]
    return 204, None


@route("POST", r"post/(\d+)/abuse_report")
def report_post(request, post_id):
    member = request.me()
    if int(post_id) not in store.posts:
        raise ApiError(404, "post not found")
    form = request.form()
    if form.get("reason") not in REPORT_REASONS:
        raise ApiError(400, "reason must be one of " + ", ".join(sorted(REPORT_REASONS)))
    store.reports.append({"postId": int(post_id), "memberId": member["id"], "reason": form["reason"],
                          "description": form.get("description")})
    return 204, None


@route("GET", r"tag")
def list_tags(request):
    pattern = request.query.get("tag", "%~")
    names = sorted(name for name in store.tags if matches(name, pattern))
    return 200, page([tag_json(name) for name in names], request.query)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8060
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("API stand-in on http://127.0.0.1:%d%s" % (port, PREFIX), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
