// Livewire activation for BulkActivity. window.__lnLW(id, base, writeUrl, subId, updatesTemplate,
// dateToken, newDate) opens the subscriber's page, reads its wire:snapshot and CSRF token, posts the
// update to writeUrl and answers LNApp.result(id, status, json): {ok: true, verified} when the panel
// took it (verified when the returned snapshot holds the new date), else {ok: false, why} with why
// csrf (419), login, nosnap, page, http or net.
window.__lnLW = function (id, base, writeUrl, subId, updatesTemplate, dateToken, newDate) {
  function answer(status, o) { LNApp.result(id, status, JSON.stringify(o)); }
  function fail(status, why) { answer(status, { ok: false, why: why }); }
  fetch(base + '/admin/subscribers/' + encodeURIComponent(subId), { credentials: 'include' }).then(function (r) {
    return r.text().then(function (html) {
      var doc = new DOMParser().parseFromString(html, 'text/html');
      if (r.status === 401 || r.status === 403 || doc.querySelector('input[type=password]')) return fail(r.status, 'login');
      if (!r.ok) return fail(r.status, 'page');
      var els = doc.querySelectorAll('[wire\\:snapshot]'), snap = '';
      for (var i = 0; i < els.length && !snap; i++) {
        var s = els[i].getAttribute('wire:snapshot');
        if (s.indexOf(subId) >= 0 || i === els.length - 1) snap = s;
      }
      if (!snap) return fail(r.status, 'nosnap');
      var meta = doc.querySelector('meta[name=csrf-token]') || document.querySelector('meta[name=csrf-token]');
      var p = new URLSearchParams();
      p.append('_token', meta ? meta.getAttribute('content') : '');
      p.append('components[0][snapshot]', snap);
      p.append('components[0][updates]', dateToken ? updatesTemplate.split(dateToken).join(newDate) : updatesTemplate);
      return fetch(writeUrl, { method: 'POST', credentials: 'include', body: p,
        headers: { 'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8', 'X-Livewire': 'true' } })
        .then(function (w) {
          return w.text().then(function (t) {
            if (w.status === 419) return fail(w.status, 'csrf');
            if (w.status === 401 || w.status === 403) return fail(w.status, 'login');
            if (!w.ok) return fail(w.status, 'http');
            var verified = false;
            try { var c = JSON.parse(t).components[0]; verified = String(c.snapshot).indexOf(newDate) >= 0; } catch (e) {}
            answer(w.status, { ok: true, verified: verified });
          });
        });
    });
  }).catch(function () { fail(0, 'net'); });
};
