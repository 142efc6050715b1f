// Replays a learned request for BulkActivity. window.__lnDo(id, method, url, headersJson, body)
// sends it with the page's session, taking a fresh CSRF token from the page, and answers
// LNApp.result(id, status, text); a request that fails to send answers status 0.
window.__lnDo = function (id, method, url, headersJson, body) {
  var h = {}, skip = /^(cookie|host|origin|referer|content-length|connection|accept-encoding|user-agent|sec-.*)$/i;
  try { var given = JSON.parse(headersJson || '{}'); for (var k in given) if (!skip.test(k)) h[k] = given[k]; } catch (e) {}
  var meta = document.querySelector('meta[name=csrf-token]'), token = meta ? meta.getAttribute('content') : '';
  if (token) {
    for (var n in h) if (/^x-csrf-token$/i.test(n)) h[n] = token;
    if (body) body = body.replace(/(^|&)_token=[^&]*/, '$1_token=' + encodeURIComponent(token));
  }
  var m = String(method || 'GET').toUpperCase();
  fetch(url, { method: m, headers: h, body: (m === 'GET' || m === 'HEAD') ? undefined : body, credentials: 'include' })
    .then(function (r) { return r.text().then(function (t) { LNApp.result(id, r.status, t); }); })
    .catch(function (e) { LNApp.result(id, 0, JSON.stringify({ why: 'net', err: String(e) })); });
};
