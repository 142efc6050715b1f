// Reads the subscribers page for BulkActivity. Its value is a JSON string:
// {pageUrl, rows, wire, noId, marksSeen[], samples[], items[{id, name, due, text, pkg}]},
// where items holds the suspended rows only. Columns are found from the table's header words.
(function () {
  var MARKS = ['معلق', 'منتهي', 'منتهى', 'مخلصة', 'الكوتة', 'suspend', 'expire', 'inactive', 'block', 'stop'];
  var COLS = { name: /اسم|name/i, due: /استحقاق|انتهاء|due|expir/i, pkg: /باقة|الباقة|package|plan/i, status: /حالة|الحالة|status|state/i };
  var DATE = /\d{4}-\d{2}-\d{2}(?:[T ]\d{2}:\d{2}(?::\d{2})?)?|\d{1,2}[\/-]\d{1,2}[\/-]\d{4}/;
  function clean(t) { return String(t || '').replace(/\s+/g, ' ').trim(); }
  function idOf(tr) {
    var links = tr.querySelectorAll('a[href]');
    for (var i = 0; i < links.length; i++) {
      var m = /\/(?:subscribers?|users?|customers?|clients?)\/(\d{1,12})/.exec(links[i].getAttribute('href'));
      if (m) return m[1];
    }
    var el = tr.hasAttribute('data-id') ? tr : tr.querySelector('[data-id]');
    return el ? el.getAttribute('data-id') : '';
  }
  var out = { pageUrl: location.href, rows: 0, wire: !!(window.Livewire || document.querySelector('[wire\\:id],[wire\\:snapshot]')),
    noId: 0, marksSeen: [], samples: [], items: [] };
  var tables = document.querySelectorAll('table');
  for (var t = 0; t < tables.length; t++) {
    var col = {}, heads = tables[t].querySelectorAll('thead th, tr:first-child th');
    for (var h = 0; h < heads.length; h++)
      for (var k in COLS) if (col[k] == null && COLS[k].test(heads[h].textContent)) { col[k] = h; break; }
    var trs = tables[t].querySelectorAll('tr');
    for (var r = 0; r < trs.length; r++) {
      var td = trs[r].querySelectorAll('td');
      if (!td.length) continue;
      out.rows++;
      var text = clean(trs[r].textContent);
      if (out.samples.length < 3) out.samples.push(text.slice(0, 80));
      var cell = function (k) { return col[k] != null && td[col[k]] ? clean(td[col[k]].textContent) : ''; };
      var status = cell('status') || text, low = status.toLowerCase(), hit = false;
      for (var m = 0; m < MARKS.length; m++) if (low.indexOf(MARKS[m]) >= 0) {
        hit = true;
        if (out.marksSeen.indexOf(MARKS[m]) < 0) out.marksSeen.push(MARKS[m]);
      }
      if (!hit) continue;
      var id = idOf(trs[r]);
      if (!id) out.noId++;
      var nameEl = trs[r].querySelector('.name');
      var due = cell('due') || ((DATE.exec(text) || [''])[0]);
      out.items.push({ id: id, name: cell('name') || (nameEl ? clean(nameEl.textContent) : ''), due: due, text: status, pkg: cell('pkg') });
    }
  }
  return JSON.stringify(out);
})();
