/* Shared by the benchmark pages, each of which runs in the shell's iframe: a clock, a frame loop
   that counts frames, and the report of the page's results (or of its error) to the shell. */
var vellamo = {
  now: function () { return window.performance ? performance.now() : Date.now(); },
  /* Calls draw(frameIndex) on each animation frame for ms milliseconds, then done(fps). */
  frames: function (ms, draw, done) {
    var start = vellamo.now(), n = 0;
    (function step() {
      var t = vellamo.now();
      if (t - start >= ms) { done(n * 1000 / (t - start)); return; }
      draw(n++);
      requestAnimationFrame(step);
    })();
  },
  /* Runs the phases (functions taking a callback) one after the other, then done(). */
  series: function (phases, done) {
    (function next(i) { i < phases.length ? phases[i](function () { next(i + 1); }) : done(); })(0);
  },
  report: function (results) { vellamo.send(results, 0, null); },
  fail: function (code, message) { vellamo.send({}, code, message); },
  send: function (results, code, message) {
    if (vellamo.sent) return;
    vellamo.sent = true;
    if (window.parent !== window && window.parent.VellamoShell) {
      window.parent.VellamoShell.done(results, code, message);
    } else {
      document.body.appendChild(document.createElement('pre')).textContent =
          JSON.stringify(code ? {errorCode: code, errorMessage: message} : results, null, 1);
    }
  }
};
window.onerror = function (message) { vellamo.fail(1, String(message)); };
