// Invoice counter for BulkActivity's scan. window.__lnInspect(id, base, writeUrl, subId) reads the
// subscriber's page with the page's session and answers LNApp.result(id, status, json) with
// {total, overdue, how} or {why}: rate (429), login, page, noinvoices or net.
window.__lnInspect = function (id, base, writeUrl, subId) {
  function answer(status, o) { LNApp.result(id, status, JSON.stringify(o)); }
  var today = new Date(); today.setHours(0, 0, 0, 0);
  fetch(base + '/admin/subscribers/' + encodeURIComponent(subId), { credentials: 'include' }).then(function (r) {
    return r.text().then(function (html) {
      if (r.status === 429) return answer(r.status, { why: 'rate' });
      var doc = new DOMParser().parseFromString(html, 'text/html');
      if (r.status === 401 || r.status === 403 || doc.querySelector('input[type=password]')) return answer(r.status, { why: 'login' });
      if (!r.ok) return answer(r.status, { why: 'page' });
      var total = 0, overdue = 0, tables = doc.querySelectorAll('table');
      for (var t = 0; t < tables.length; t++) {
        if (!/فاتور|invoice/i.test(tables[t].className + ' ' + tables[t].textContent)) continue;
        var trs = tables[t].querySelectorAll('tr');
        for (var i = 0; i < trs.length; i++) {
          if (!trs[i].querySelector('td')) continue;
          var text = trs[i].textContent, low = text.toLowerCase();
          var paid = (text.indexOf('مدفوع') >= 0 && text.indexOf('غير') < 0) || (low.indexOf('paid') >= 0 && low.indexOf('unpaid') < 0);
          var m = /(\d{4})-(\d{2})-(\d{2})/.exec(text);
          var due = m ? new Date(+m[1], m[2] - 1, +m[3]) : null;
          total++;
          // An unpaid invoice without a readable due date counts as overdue.
          if (!paid && (!due || due < today)) overdue++;
        }
      }
      if (!total) return answer(r.status, { why: 'noinvoices' });
      answer(r.status, { total: total, overdue: overdue, how: 'page' });
    });
  }).catch(function () { answer(0, { why: 'net' }); });
};
