/* Stand-in for the downloaded Octane bundle (see index.html): small JavaScript benchmarks, each
   with its reference time in ms; a faster run scores higher. */
var suite = [
  {name: 'Richards', ref: 40, run: function () {
    var queue = [], done = 0;
    function Task(id, n) { this.id = id; this.n = n; }
    Task.prototype.step = function () { if (--this.n > 0) queue.push(this); else done++; };
    for (var i = 0; i < 2000; i++) queue.push(new Task(i, 1 + i % 50));
    while (queue.length) queue.shift().step();
    return done;
  }},
  {name: 'Splay', ref: 60, run: function () {
    var root = null;
    function insert(n, k) { if (!n) return {k: k, l: null, r: null}; if (k < n.k) n.l = insert(n.l, k); else n.r = insert(n.r, k); return n; }
    function depth(n) { return n ? 1 + Math.max(depth(n.l), depth(n.r)) : 0; }
    for (var i = 0; i < 30000; i++) root = insert(root, (i * 7919) % 30011);
    return depth(root);
  }},
  {name: 'NavierStokes', ref: 50, run: function () {
    var N = 128, u = new Float64Array(N * N), v = new Float64Array(N * N);
    u[N * 64 + 64] = 1000;
    for (var k = 0; k < 20; k++) {
      for (var i = 1; i < N - 1; i++) for (var j = 1; j < N - 1; j++)
        v[i * N + j] = (u[i * N + j - 1] + u[i * N + j + 1] + u[(i - 1) * N + j] + u[(i + 1) * N + j]) / 4;
      var t = u; u = v; v = t;
    }
    return u[N * 64 + 64];
  }},
  {name: 'RegExp', ref: 30, run: function () {
    var text = '', n = 0;
    for (var i = 0; i < 3000; i++) text += 'user' + i + '@host' + (i % 17) + '.example, ';
    n += text.replace(/(\w+)@(\w+)\.example/g, '$2:$1').split(/,\s*/).filter(function (s) { return /^host1\d?:/.test(s); }).length;
    return n;
  }},
  {name: 'Crypto', ref: 40, run: function () {
    var x = 1, m = 1000003;
    for (var i = 0; i < 300000; i++) x = (x * 65537 + i) % m;
    return x;
  }}
];
/* Runs each benchmark until it has run for 200 ms; returns the geometric mean of the reference to
   measured time ratios, times 1000. */
function runSuite(show) {
  var logSum = 0;
  suite.forEach(function (b) {
    var runs = 0, t0 = performance.now(), t;
    do { b.run(); runs++; t = performance.now(); } while (t - t0 < 200);
    var score = 1000 * b.ref / ((t - t0) / runs);
    show(b.name, score);
    logSum += Math.log(score);
  });
  return Math.exp(logSum / suite.length);
}
