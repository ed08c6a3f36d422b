-- Prosody auth provider for the app's XMPP logins (loaded by prosody.cfg.lua's authentication =
-- "backend"): the password is "<xmpp token>|<client info>" (MessagerService.startLogon); the token
-- part goes to the backend stand-in (POST /im/c/xmpp/auth), which answers whether it belongs to
-- the member's login session. A refusal becomes the SASL condition "not-authorized-<code>" (617
-- wrong token, 671 logged in elsewhere, 674 no session), which MessagerService.login() maps to its
-- results; on success the backend's session key travels in the SASL success data.
local new_sasl = require "util.sasl".new;
local http = require "net.http";
local json = require "util.json";
local async = require "util.async";

local backend = module:get_option_string("backend_url", "http://127.0.0.1:18080");

local function ask_backend(username, password)
	local token = password:match("^([^|]*)|") or password;
	local wait, done = async.waiter();
	local reply;
	http.request(backend .. "/im/c/xmpp/auth", {
		method = "POST";
		headers = { ["Content-Type"] = "application/json" };
		body = json.encode({ username = username; token = token; host = module.host });
	}, function (body, code)
		reply = code == 200 and json.decode(body) or nil;
		done();
	end);
	wait();
	return reply;
end

-- the SASL handler of util.sasl, with the backend's code and key put into its answers
local sasl_method = getmetatable(new_sasl(module.host, { plain_test = function () end }));
local handler_mt = setmetatable({}, { __index = sasl_method });
handler_mt.__index = handler_mt;

local function wrap(handler)
	return setmetatable(handler, handler_mt);
end

function handler_mt:process(message)
	local status, ret, err = sasl_method.process(self, message);
	if status == "failure" and self.backend_code then
		return status, "not-authorized-" .. self.backend_code;
	elseif status == "success" then
		return status, self.backend_key;
	end
	return status, ret, err;
end

function handler_mt:clean_clone()
	return wrap(sasl_method.clean_clone(self));
end

local provider = {};

function provider.test_password(username, password)
	local reply = ask_backend(username, password);
	return reply ~= nil and reply.code == 200;
end

function provider.user_exists(username)
	return true;
end

function provider.get_password()
	return nil, "Passwords are checked by the backend";
end

function provider.set_password()
	return nil, "Passwords are kept by the backend";
end

function provider.create_user()
	return nil, "Accounts are kept by the backend";
end

function provider.delete_user()
	return nil, "Accounts are kept by the backend";
end

function provider.users()
	return function() return nil; end
end

function provider.get_sasl_handler()
	return wrap(new_sasl(module.host, {
		plain_test = function (sasl, username, password)
			local reply = ask_backend(username, password);
			if reply == nil or reply.code ~= 200 then
				sasl.backend_code = reply and tostring(reply.code) or "500";
				return false, true;
			end
			sasl.backend_key = reply.key;
			return true, true;
		end;
	}));
end

module:provides("auth", provider);
