/*#1#*/
// Login page. The server puts LGN.data = {welcome, salt, iter} (or its Base64) after this file.
// The key sent as "login" is hash(t) = salt + Base64(MD5^(iter+1)(salt + t)), MD5 taken over hex
// text as CryptoUtils does: t = MD5^1001(password) for the owner (LockDialog), and the share key
// itself for a guest (RecordStore.add).
var LGN = {

	data: null,

	md5: function (text, times) {
		for (var i = 0; i < times; i++) {
			text = CryptoJS.MD5(text).toString();
		}
		return text;
	},

	hash: function (text, salt, iter) {
		return salt + CryptoJS.enc.Base64.stringify(CryptoJS.enc.Utf8.parse(LGN.md5(salt + text, iter + 1)));
	},

	load: function () {
		var d = LGN.data;
		if (typeof d === 'string') {
			d = JSON.parse(CryptoJS.enc.Base64.parse(d).toString(CryptoJS.enc.Utf8));
		}
		return d || {};
	},

	// the keys to try, in order: owner password, then share key
	keys: function (password) {
		var d = LGN.load();
		return [LGN.hash(LGN.md5(password, 1001), d.salt, d.iter), LGN.hash(password, d.salt, d.iter)];
	},

	// A good key answers with the main page, a bad one with this page again.
	login: function (password) {
		var keys = LGN.keys(password);
		var error = document.getElementById('error');
		error.textContent = '';
		var next = function () {
			var key = keys.shift();
			if (!key) {
				error.textContent = '\u2716';
				document.getElementById('password').select();
				return;
			}
			var xhr = new XMLHttpRequest();
			xhr.open('GET', '/?login=' + encodeURIComponent(key));
			xhr.onload = function () {
				if (xhr.status === 200 && xhr.responseText.indexOf('RFM.data.setTimestamp') >= 0) {
					location.replace('/?login=' + encodeURIComponent(key));
				} else {
					next();
				}
			};
			xhr.onerror = next;
			xhr.send();
		};
		next();
	},

	start: function () {
		var d = LGN.load();
		var welcome = document.getElementById('welcome');
		var lines = (d.welcome || '').split('<br/>');
		for (var i = 0; i < lines.length; i++) {
			if (i) welcome.appendChild(document.createElement('br'));
			welcome.appendChild(document.createTextNode(lines[i]));
		}
		document.getElementById('login').addEventListener('submit', function (ev) {
			ev.preventDefault();
			LGN.login(document.getElementById('password').value);
		});
		// a share link carries its key after "#"
		if (location.hash.length > 1) {
			var key = decodeURIComponent(location.hash.substring(1));
			history.replaceState(null, '', location.pathname);
			LGN.login(key);
		}
	}
};
