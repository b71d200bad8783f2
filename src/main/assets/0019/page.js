/* Script of the page that LoadReload.html loads and reloads: tells it when the page has loaded. */
window.onload = function () {
  for (var i = 0; i < 20; i++) document.body.appendChild(document.createElement('p')).textContent = 'Wave ' + i;
  if (window.parent.pageLoaded) window.parent.pageLoaded();
};
