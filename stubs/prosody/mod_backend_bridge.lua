-- Prosody module for the backend stand-in (stubs/backend, ChatApi), loaded on chat.example. Over
-- HTTP on 127.0.0.1 (http_ports of prosody.cfg.lua) it takes:
--   POST /backend_bridge/room     {op, gid, name, owner, members}: the group's room
--        <gid>@conference.chat.example: create (members-only, persistent, named, owner and
--        members affiliated), add, remove (affiliation none, which also puts them out), rename,
--        destroy
--   POST /backend_bridge/offline  {user, max}: hands at most max of the member's stored offline
--        messages to the member's online sessions and answers {delivered, remaining}
-- Offline messages are kept at login (no delivery on initial presence): the app fetches them
-- through the backend's offline call once its chat session is ready (MessagerService).
local json = require "util.json";
local datetime = require "util.datetime";

module:depends("http");

local muc_host = "conference." .. module.host;
local offline_messages = module:open_store("offline", "archive");

module:hook("message/offline/broadcast", function ()
	return true;
end, 10);

local function member_jid(uid)
	return "yuanmeng_" .. uid .. "@" .. module.host;
end

local function answer(event, code, body)
	event.response.status_code = code;
	event.response.headers.content_type = "application/json";
	return json.encode(body);
end

local function room_call(event)
	local req = json.decode(event.request.body or "");
	local muc = prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
	if not req or not req.gid or not muc then
		return answer(event, 400, { error = "bad request" });
	end
	local room_jid = req.gid .. "@" .. muc_host;
	local room = muc.get_room_from_jid(room_jid);
	if req.op == "create" then
		room = room or muc.create_room(room_jid);
		room:set_persistent(true);
		room:set_members_only(true);
		room:set_name(req.name);
		room:set_affiliation(true, member_jid(req.owner), "owner");
	elseif not room then
		return answer(event, 404, { error = "no such room" });
	elseif req.op == "rename" then
		room:set_name(req.name);
	elseif req.op == "destroy" then
		room:destroy(nil, req.reason or "dissolved");
		return answer(event, 200, { room = room_jid });
	end
	for _, uid in ipairs(req.members or {}) do
		local affiliation = req.op == "remove" and "none" or "member";
		if room:get_affiliation(member_jid(uid)) ~= "owner" or req.op == "remove" then
			room:set_affiliation(true, member_jid(uid), affiliation, req.reason);
		end
	end
	room:save(true);
	return answer(event, 200, { room = room_jid });
end

local function offline_call(event)
	local req = json.decode(event.request.body or "");
	if not req or not req.user then
		return answer(event, 400, { error = "bad request" });
	end
	local sessions = prosody.bare_sessions[req.user .. "@" .. module.host];
	local delivered, remaining = 0, 0;
	local data = offline_messages:find(req.user);
	for key, stanza, when in data or function () end do
		if sessions and delivered < (req.max or 20) then
			stanza:tag("delay", { xmlns = "urn:xmpp:delay", from = module.host, stamp = datetime.datetime(when) }):up();
			for _, session in pairs(sessions.sessions) do
				session.send(stanza);
			end
			offline_messages:delete(req.user, { key = key });
			delivered = delivered + 1;
		else
			remaining = remaining + 1;
		end
	end
	return answer(event, 200, { delivered = delivered, remaining = remaining });
end

module:provides("http", {
	route = {
		["POST /room"] = room_call;
		["POST /offline"] = offline_call;
	};
});
