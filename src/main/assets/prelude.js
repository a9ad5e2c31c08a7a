// The script side of AnyBalanceAPI: each method is an RPC through __api.invokeRPC.
var AnyBalance = (function (api) {
	var pending = 0;

	function call(method, params, required) {
		var r = api.invokeRPC('!@#$CallJavascriptInterface$#@!' + JSON.stringify({method: method, params: params}));
		var result = r == null ? null : JSON.parse(String(r)).result;
		if (r == null || (required && result == null))
			throw new Error(String(api.getLastError()));
		return result === undefined ? null : result;
	}

	function json(o) {
		return o == null ? null : typeof o == 'string' ? o : JSON.stringify(o);
	}

	function startAsync(options) {
		if (options && options.callback) {
			call('addEventListener', [options.callback, true], true);
			pending++;
		}
	}

	return {
		trace: function (msg, tag) { call('trace', [String(msg), tag || null]); },
		getLevel: function () { return call('getLevel', [], true); },
		getCapabilities: function () { return JSON.parse(call('getCapabilities', [], true)); },
		getLastError: function () { return call('getLastError', []); },
		setOptions: function (options) { return call('setOptions', [json(options)], true); },
		setAuthentication: function (user, password, scope) { return call('setAuthentication', [user, password, json(scope)], true); },
		clearAuthentication: function () { return call('clearAuthentication', [], true); },
		requestGet: function (url, headers, options) {
			startAsync(options);
			return call('requestGet', [url, json(headers), json(options)], true);
		},
		requestPost: function (url, data, headers, options) {
			startAsync(options);
			return call('requestPost', [url, json(data), typeof data != 'string', json(headers), json(options)], true);
		},
		getLastResponseParameters: function () { return JSON.parse(call('getLastResponseParameters', [], true)); },
		getCookies: function () { return JSON.parse(call('getCookies', [], true)); },
		setCookie: function (domain, name, value, params) {
			return call('setCookie', [domain, name, value == null ? null : String(value), json(params)], true);
		},
		sleep: function (ms) { return call('sleep', [ms], true); },
		retrieveCode: function (comment, image, options) { return call('retrieveCode', [comment, image, json(options)], true); },
		setResult: function (result) { return call('setResult', [0, JSON.stringify(result)], true); },
		getPreferences: function () { return JSON.parse(__preferences); },
		getPreferenceProperty: function (name, prefix) { return call('getPreferenceProperty', [name, prefix || '']); },
		setPreferenceProperty: function (name, value, prefix) { return call('setPreferenceProperty', [name, String(value), prefix || ''], true); },
		callPreferenceMethod: function (object, method, args) { return call('callPreferenceMethod', [object, method, json(args || [])]); },
		__pending: function () { return pending; },
		// Before a callback runs: its request's outcome becomes the last one, and its subscription ends.
		__done: function (callback) {
			pending--;
			call('restoreRequestParams', [callback], true);
			call('addEventListener', [callback, false], true);
		}
	};
})(__api);
