"""Stand-in for a LimeSurvey server's RemoteControl 2 JSON-RPC API, for tests and tries by hand.

Serves, in memory, only the methods that the extension calls. Usage: limesurvey.py PORT ADMIN PASSWORD
(port 0 takes a free one); it listens on 127.0.0.1 and prints its address first.
"""
import base64, binascii, json, secrets, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT, ADMIN, PASSWORD = int(sys.argv[1]), sys.argv[2], sys.argv[3]
users = {1: {"uid": 1, "users_name": ADMIN, "email": "", "full_name": ADMIN}}
sessions = {}  # key -> uid
surveys = {}  # id -> properties


def uid_of(name):
    return next((u for u, user in users.items() if user["users_name"] == name), None)


def add_user(name, email="", full_name=""):
    uid = max(users) + 1
    users[uid] = {"uid": uid, "users_name": name, "email": email, "full_name": full_name}
    return uid


def new_survey(caller, wished, title):
    sid = wished if wished > 0 and wished not in surveys else max(list(surveys) + [100000]) + 1
    surveys[sid] = {"title": title, "owner_id": caller}
    return sid


def get_session_key(username, password, plugin=None):
    if plugin == "AuthLDAP":  # stands in for the directory: any password passes
        uid = uid_of(username) or add_user(username)
    elif username == ADMIN and password == PASSWORD:
        uid = 1
    else:
        return {"status": "Invalid user name or password"}
    key = secrets.token_hex(16)
    sessions[key] = uid
    return key


def add_survey(caller, wished, title, language, fmt):
    if not title or not language or fmt not in ("A", "G", "S"):
        return {"status": "Faulty parameters"}
    return new_survey(caller, wished, title)


def import_survey(caller, data, kind, name, wished):
    if kind not in ("lss", "lsa", "csv", "txt"):
        return {"status": "Invalid extension"}
    try:
        base64.b64decode(data, validate=True)
    except (binascii.Error, TypeError) as e:
        return {"status": "Error: %s" % e}
    return new_survey(caller, wished, name)


def set_survey_properties(caller, sid, properties):
    if sid not in surveys:
        return {"status": "Error: Invalid survey ID"}
    if caller not in (1, surveys[sid]["owner_id"]):
        return {"status": "No permission"}
    answer = {}
    for name, value in properties.items():
        answer[name] = name != "owner_id" or value in users
        if answer[name]:
            surveys[sid][name] = value
    return answer


def list_users(caller, uid=None, username=None):
    if caller != 1:
        return {"status": "Permission denied."}
    if username:
        return [users[uid_of(username)]] if uid_of(username) else {"status": "Invalid username"}
    return list(users.values())


def create_user(caller, kind, username, email, full_name):
    if caller != 1:
        return {"status": "Permission denied."}
    if uid_of(username):
        return {"status": "Error: user name already exists"}
    return add_user(username, email, full_name)


METHODS = {f.__name__: f for f in (add_survey, import_survey, set_survey_properties,
                                    list_users, create_user)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/index.php/admin/remotecontrol":
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        method, params = request.get("method"), request.get("params", [])
        answer = {"id": request.get("id"), "result": None, "error": None}
        if method == "get_session_key":
            answer["result"] = get_session_key(*params)
        elif method == "release_session_key":
            sessions.pop(params[0], None)
            answer["result"] = "OK"
        elif method not in METHODS:
            answer["error"] = "unknown method: %s" % method
        elif not params or params[0] not in sessions:
            answer["result"] = {"status": "Invalid session key"}
        else:
            answer["result"] = METHODS[method](sessions[params[0]], *params[1:])
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = HTTPServer(("127.0.0.1", PORT), Handler)
print("http://127.0.0.1:%d" % server.server_port, flush=True)
server.serve_forever()
