# Stand-in for an e-mail provider's SMTP server that asks for a login (the e-mail section's test button):
# Debian's python3-aiosmtpd with AUTH for one fixed user, printing every mail it receives.
# usage: python3 authsmtpd.py PORT USER PASSWORD [none|ssl|starttls CERT KEY]
import ssl
import sys
import threading

from aiosmtpd.controller import Controller
from aiosmtpd.handlers import Debugging
from aiosmtpd.smtp import AuthResult

port, user, password = int(sys.argv[1]), sys.argv[2], sys.argv[3]
mode = sys.argv[4] if len(sys.argv) > 4 else "none"


def check_login(server, session, envelope, mechanism, auth_data):
    ok = auth_data.login.decode() == user and auth_data.password.decode() == password
    return AuthResult(success=ok, handled=False)


kwargs = dict(authenticator=check_login, auth_required=True, auth_require_tls=False)
if mode != "none":
    context = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    context.load_cert_chain(sys.argv[5], sys.argv[6])
    if mode == "ssl":
        kwargs["ssl_context"] = context
    else:
        kwargs.update(tls_context=context, require_starttls=True)
controller = Controller(Debugging(sys.stdout), hostname="127.0.0.1", port=port, **kwargs)
controller.start()
print("listening on 127.0.0.1:%d (%s), login %s" % (port, mode, user), flush=True)
threading.Event().wait()
