/*#1#*/
// Event wiring. "on" serves both pages; "bind" wires the main page's controls to RFM.control.
var RFM = RFM || {};

RFM.event = {

	on: function (id, type, fn) {
		var e = typeof id === 'string' ? document.getElementById(id) : id;
		if (e) e.addEventListener(type, fn);
		return e;
	},

	click: function (id, fn) {
		RFM.event.on(id, 'click', function (ev) {
			ev.preventDefault();
			fn();
		});
	},

	bind: function () {
		var c = RFM.control, data = RFM.data, on = RFM.event.on, click = RFM.event.click;
		click('home', c.home);
		click('up', c.up);
		click('refresh', c.refresh);
		click('all', c.selectAll);
		click('download', c.download);
		click('copy', function () {
			c.clip(RFM.A.COPY);
		});
		click('move', function () {
			c.clip(RFM.A.MOVE);
		});
		click('paste', c.paste);
		click('cancel', c.cancel);
		click('rename', c.rename);
		click('remove', c.remove);
		click('favor', c.favor);
		click('share', c.share);
		click('info', c.info);
		click('popup', function () {
			c.popup();
		});
		click('power', c.power);
		click('message', function () {
			RFM.view.message('');
		});
		on('sort', 'change', function () {
			data.sort = this.value;
			c.refresh();
		});
		on('order', 'change', function () {
			data.order = this.value;
			c.refresh();
		});
		on('hidden', 'change', function () {
			data.hidden = this.checked;
			c.refresh();
		});
		on('album', 'change', function () {
			data.album = this.checked;
			c.refresh();
		});
		on('color', 'change', function () {
			c.color(parseInt(this.value, 10));
		});
		on('file', 'change', function () {
			if (this.files.length) c.upload(this.files);
			this.value = '';
		});
		on(document, 'keydown', function (ev) {
			if (ev.target.tagName === 'INPUT' || ev.target.tagName === 'SELECT') return;
			if (ev.key === 'Backspace') {
				ev.preventDefault();
				c.up();
			} else if (ev.key === 'Delete' && data.allows('r')) {
				c.remove();
			} else if (ev.key === 'F5') {
				ev.preventDefault();
				c.refresh();
			}
		});
	}
};
