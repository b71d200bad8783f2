/* Script of the page that LoadReload.html loads and reloads: adds the page's style sheet, so that
   its three requests come one after another, and tells LoadReload.html when the page has loaded
   (the load event waits for the style sheet). */
var css = document.head.appendChild(document.createElement('link'));
css.rel = 'stylesheet';
css.href = 'page.css';
window.onload = function () {
  for (var i = 0; i < 20; i++) document.body.appendChild(document.createElement('p')).textContent = 'Wave ' + i;
  if (window.parent.pageLoaded) window.parent.pageLoaded();
};
