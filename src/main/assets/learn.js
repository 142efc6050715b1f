// Learning recorder. PanelActivity injects it when a page starts and again when it finishes; it
// installs once per page. Every fetch and XHR, and a snapshot of the page's HTML 1.5 s after load,
// is reported to the app as JSON through LNApp.record, with the fields that Capture reads.
(function () {
  if (window.__lnLearn) return;
  window.__lnLearn = true;
  var MAX = 300000;
  function cut(s) { s = s == null ? '' : String(s); return s.length > MAX ? s.slice(0, MAX) : s; }
  function abs(u) { try { return new URL(String(u), location.href).href; } catch (e) { return String(u); } }
  // Form bodies are kept as url-encoded text, the way Analyzer reads them.
  function bodyText(b) {
    if (b == null) return '';
    if (typeof b === 'string') return b;
    if (b instanceof URLSearchParams) return b.toString();
    if (window.FormData && b instanceof FormData) {
      var p = new URLSearchParams();
      b.forEach(function (v, k) { p.append(k, typeof v === 'string' ? v : '[file]'); });
      return p.toString();
    }
    try { return JSON.stringify(b); } catch (e) { return String(b); }
  }
  function headers(h) {
    var o = {};
    if (!h) return o;
    if (window.Headers && h instanceof Headers) h.forEach(function (v, k) { o[k] = v; });
    else if (Array.isArray(h)) h.forEach(function (p) { o[p[0]] = String(p[1]); });
    else for (var k in h) o[k] = String(h[k]);
    return o;
  }
  function send(rec) {
    rec.pageUrl = location.href;
    rec.t = Date.now();
    try { if (window.LNApp) LNApp.record(JSON.stringify(rec)); } catch (e) {}
  }

  var realFetch = window.fetch;
  if (realFetch) window.fetch = function (input, init) {
    init = init || {};
    var req = (window.Request && input instanceof Request) ? input : null;
    var rec = { kind: 'fetch', method: String(init.method || (req ? req.method : 'GET')).toUpperCase(),
      url: abs(req ? req.url : input), reqHeaders: JSON.stringify(headers(init.headers || (req && req.headers))),
      reqBody: cut(bodyText(init.body)), status: 0, respBody: '', respHeaders: '', err: '' };
    return realFetch.apply(this, arguments).then(function (r) {
      rec.status = r.status;
      rec.respHeaders = JSON.stringify(headers(r.headers));
      r.clone().text().then(function (t) { rec.respBody = cut(t); send(rec); },
        function (e) { rec.err = String(e); send(rec); });
      return r;
    }, function (e) { rec.err = String(e); send(rec); throw e; });
  };

  var X = XMLHttpRequest.prototype, open = X.open, setHeader = X.setRequestHeader, xsend = X.send;
  X.open = function (method, url) {
    this.__ln = { kind: 'xhr', method: String(method).toUpperCase(), url: abs(url), h: {} };
    return open.apply(this, arguments);
  };
  X.setRequestHeader = function (k, v) {
    if (this.__ln) this.__ln.h[k] = String(v);
    return setHeader.apply(this, arguments);
  };
  X.send = function (body) {
    var x = this, rec = x.__ln;
    if (rec) {
      rec.reqHeaders = JSON.stringify(rec.h); delete rec.h;
      rec.reqBody = cut(bodyText(body));
      x.addEventListener('loadend', function () {
        rec.status = x.status;
        var t = '';
        try { t = (x.responseType === '' || x.responseType === 'text') ? x.responseText : JSON.stringify(x.response); } catch (e) {}
        rec.respBody = cut(t);
        rec.respHeaders = x.getAllResponseHeaders() || '';
        rec.err = x.status ? '' : 'network';
        send(rec);
      });
    }
    return xsend.apply(this, arguments);
  };

  function dom() {
    send({ kind: 'dom', method: 'GET', url: location.href, status: 200, reqHeaders: '{}', reqBody: '',
      respBody: cut(document.documentElement.outerHTML), respHeaders: '', err: '' });
  }
  if (document.readyState === 'complete') setTimeout(dom, 1500);
  else window.addEventListener('load', function () { setTimeout(dom, 1500); });
})();
