/*#1#*/
// Drawing of the main page from RFM.data.
var RFM = RFM || {};

RFM.view = {

	$: function (id) {
		return document.getElementById(id);
	},

	// colours, words, colour choice and side menu from conf and menu
	conf: function () {
		var data = RFM.data, $ = RFM.view.$, u = RFM.util;
		var c = data.conf.color;
		if (c) {
			var s = document.documentElement.style;
			s.setProperty('--active', c.active);
			s.setProperty('--inactive', c.inactive);
			s.setProperty('--status', c.status);
			s.setProperty('--disabled', c.disabled);
			s.setProperty('--selecting', c.selecting);
			s.setProperty('--base', c.base);
			var select = u.clear($('color'));
			for (var i = 0; c.list && i < c.list.length; i++) {
				var o = u.el('option', null, '\u25a0 ' + (i + 1));
				o.value = i;
				o.style.color = c.list[i].active;
				o.selected = i === c.index;
				select.appendChild(o);
			}
		}
		var buttons = document.querySelectorAll('[data-word]');
		for (var b = 0; b < buttons.length; b++) {
			var e = buttons[b];
			if (!e.getAttribute('data-text')) e.setAttribute('data-text', e.textContent);
			e.textContent = data.word(e.getAttribute('data-word'), e.getAttribute('data-text'));
		}
		document.body.className = data.guest ? 'guest' : 'owner';
		var menu = u.clear($('menu'));
		var list = data.guest || !data.menu ? [] : data.menu.list;
		for (var m = 0; m < list.length; m++) {
			menu.appendChild(RFM.view.menuItem(list[m]));
		}
	},

	menuItem: function (item) {
		var a = RFM.util.el('a', 'menu', null);
		a.href = '#';
		a.setAttribute('data-path', item.path);
		if (item.icons && (item.icons.inactive || item.icons.active)) {
			var img = RFM.util.el('img');
			img.src = '/' + (item.icons.inactive || item.icons.active);
			img.alt = '';
			img.onerror = RFM.view.noImage;
			a.appendChild(img);
		}
		a.appendChild(RFM.util.el('span', null, item.name));
		a.onclick = function () {
			RFM.control.section(item);
			return false;
		};
		return a;
	},

	// the status line from info
	status: function () {
		var info = RFM.data.info || {}, parts = [];
		if (info.server && info.server.name) parts.push(info.server.name);
		if (info.storage && info.storage.total) {
			parts.push(RFM.util.size(info.storage.free) + ' / ' + RFM.util.size(info.storage.total));
		}
		if (info.notification && info.notification.scale) {
			parts.push(Math.round(100 * info.notification.level / info.notification.scale) + '%');
		}
		if (info.client && info.client.list) {
			parts.push(info.client.list.length + ' client(s)');
		}
		RFM.view.$('status').textContent = parts.join('  \u00b7  ');
	},

	// the listing: header, rows (or the Home tiles), buttons
	list: function () {
		var data = RFM.data, file = data.file, u = RFM.util, $ = RFM.view.$;
		$('path').textContent = file.name && !/^\//.test(file.name) ? file.name + '  (' + file.path + ')' : file.path;
		$('favor').className = file.favor === 1 ? 'on' : '';
		$('share').className = file.share === 1 ? 'on' : '';
		$('sort').value = data.sort;
		$('order').value = data.order;
		$('hidden').checked = data.hidden;
		$('album').checked = data.album;
		var body = u.clear($('rows'));
		if (file.family) {
			for (var key in file.family) {
				if (file.family.hasOwnProperty(key) && file.family[key].file) body.appendChild(RFM.view.tile(file.family[key].file));
			}
		}
		for (var i = 0; i < file.list.length; i++) {
			body.appendChild(RFM.view.row(i));
		}
		if (!file.family && !file.list.length) {
			var empty = u.el('tr');
			empty.appendChild(u.el('td', 'empty', '\u2014'));
			empty.firstChild.colSpan = 5;
			body.appendChild(empty);
		}
		RFM.view.selection();
	},

	tile: function (member) {
		var u = RFM.util;
		var tr = u.el('tr', 'tile');
		tr.appendChild(u.el('td', 'check', ''));
		var td = u.el('td', 'name');
		var a = u.el('a', null, member.name);
		a.href = '#';
		a.onclick = function () {
			RFM.control.list(member.path);
			return false;
		};
		td.appendChild(a);
		tr.appendChild(td);
		tr.appendChild(u.el('td', 'size', String(member.count)));
		tr.appendChild(u.el('td', 'date', ''));
		tr.appendChild(u.el('td', 'type', ''));
		return tr;
	},

	row: function (i) {
		var data = RFM.data, u = RFM.util;
		var item = data.file.list[i], d = data.file.data[i] || {};
		var tr = u.el('tr', data.isFolder(i) ? 'folder' : 'file');
		tr.setAttribute('data-index', i);
		var check = u.el('input');
		check.type = 'checkbox';
		check.checked = !!data.selected[i];
		check.onclick = function () {
			RFM.control.select(i, check.checked);
		};
		var td = u.el('td', 'check');
		td.appendChild(check);
		tr.appendChild(td);
		td = u.el('td', 'name');
		var a = u.el('a');
		a.href = '#';
		if (item.icon) {
			var img = u.el('img');
			img.src = '/' + item.icon + (/^ico\//.test(item.icon) ? '?t=' + encodeURIComponent(u.token()) : '');
			img.alt = '';
			img.onerror = RFM.view.noImage;
			a.appendChild(img);
		} else {
			a.appendChild(u.el('span', 'glyph', data.isFolder(i) ? '\u25a0' : '\u25a1'));
		}
		a.appendChild(u.el('span', null, d.name || item.name || ''));
		if (item.name) a.title = item.name;
		a.onclick = function () {
			RFM.control.open(i);
			return false;
		};
		td.appendChild(a);
		if (item.favor === 1) td.appendChild(u.el('span', 'mark', '\u2605'));
		if (item.share === 1) td.appendChild(u.el('span', 'mark', '\u21c4'));
		if (item.opt) td.appendChild(u.el('span', 'mark', item.opt));
		tr.appendChild(td);
		tr.appendChild(u.el('td', 'size', item.album ? String(item.count || '') : u.size(item.size)));
		tr.appendChild(u.el('td', 'date', item.date || (item.duration ? u.duration(item.duration) : '')));
		tr.appendChild(u.el('td', 'type', item.type || item.mime || ''));
		return tr;
	},

	// buttons follow the selection, the clipboard and (for guests) the share's options
	selection: function () {
		var data = RFM.data, $ = RFM.view.$;
		var n = data.indices().length;
		var rows = document.querySelectorAll('#rows tr[data-index]');
		for (var r = 0; r < rows.length; r++) {
			rows[r].className = rows[r].className.replace(/ ?selected/, '') + (data.selected[rows[r].getAttribute('data-index')] ? ' selected' : '');
		}
		var show = {
			download: n > 0 && data.allows('d'),
			copy: n > 0 && !data.guest,
			move: n > 0 && !data.guest,
			paste: !!data.clip && data.writable(),
			cancel: n > 0 || !!data.clip,
			rename: n === 1 && data.allows('n'),
			remove: n > 0 && data.allows('r'),
			info: n === 1,
			popup: n === 1,
			upload: data.writable() && data.allows('u'),
			favor: !data.guest && (n > 0 || data.file.favor > -1),
			share: !data.guest && (n > 0 || data.file.share > -1),
			all: data.file.list.length > 0
		};
		for (var id in show) {
			if (show.hasOwnProperty(id)) $(id).style.display = show[id] ? '' : 'none';
		}
		$('count').textContent = n ? n + ' / ' + data.file.list.length : String(data.file.list.length);
		if (n !== 1) RFM.view.info(null);
	},

	// the info panel from q=i: {icon, type?, auth?, list:[[label, value, isPath?]]}
	info: function (json) {
		var u = RFM.util, panel = u.clear(RFM.view.$('panel'));
		if (!json || !json.list) {
			panel.style.display = 'none';
			return;
		}
		panel.style.display = '';
		if (json.icon) {
			var img = u.el('img');
			img.src = '/' + json.icon;
			img.alt = '';
			img.onerror = RFM.view.noImage;
			panel.appendChild(img);
		}
		var table = u.el('table');
		for (var i = 0; i < json.list.length; i++) {
			var tr = u.el('tr');
			tr.appendChild(u.el('th', null, json.list[i][0]));
			var td = u.el('td', null, json.list[i][1]);
			if (json.list[i][2] && !RFM.data.guest) {
				td.className = 'link';
				td.onclick = (function (path) {
					return function () {
						RFM.control.list(path + '/');
					};
				})(json.list[i][1]);
			}
			tr.appendChild(td);
			table.appendChild(tr);
		}
		panel.appendChild(table);
	},

	// a missing icon leaves no broken image behind
	noImage: function () {
		this.style.visibility = 'hidden';
	},

	message: function (text) {
		var m = RFM.view.$('message');
		m.textContent = text;
		m.style.display = text ? '' : 'none';
	}
};
