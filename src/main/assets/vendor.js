/* Small DOM helper used by app.js. */
function h(tag, attrs, children) {
  var e = document.createElement(tag);
  for (var k in attrs || {}) { e.setAttribute(k, attrs[k]); }
  (children || []).forEach(function (c) {
    e.appendChild(typeof c === 'string' ? document.createTextNode(c) : c);
  });
  return e;
}
