-- Configuration of the XMPP server that the app's chat service (im.service.MessagerService) logs in
-- to: Debian's Prosody, started by stubs/prosody/run.sh, which fills in the @...@ values and writes
-- the result to target/prosody/prosody.cfg.lua. Everything stays under target/prosody.
--
-- Domain chat.example (the app's JIDs, see tools/JidUtils), its multi-user chat at
-- conference.chat.example (im/media/ConferenceUtils), clients on 127.0.0.1 at the server list's
-- XMPP port, no TLS, SASL PLAIN checked by the backend stand-in (mod_auth_backend), and
-- mod_backend_bridge for the backend's group and offline-message calls.

run_as_root = true
daemonize = false
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
certificates = "@DIR@/data"
plugin_paths = { "@STUBS@" }
log = { { levels = { min = "@LOGLEVEL@" }, to = "file", filename = "@DIR@/prosody.log" } }

interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
http_interfaces = { "127.0.0.1" }
http_ports = { @HTTP_PORT@ }
https_ports = { }
http_default_host = "chat.example"

modules_enabled = { "roster", "saslauth", "disco", "ping", "offline", "http", "backend_bridge" }
modules_disabled = { "s2s", "tls" }

authentication = "backend"
backend_url = "http://127.0.0.1:@BACKEND_PORT@"
storage = "internal"

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
    restrict_room_creation = "admin"
    muc_room_default_persistent = true
    muc_room_default_members_only = true
    muc_room_default_history_length = 50
    muc_tombstones = false
