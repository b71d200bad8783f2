/* Stand-in for the downloaded SunSpider 1.0.2 bundle (see driver.html): short JavaScript tests,
   each a name and a function doing a fixed amount of work. */
var tests = [
  ['3d-cube', function () {
    var p = [1, 0, 0], s = 0;
    for (var i = 0; i < 200000; i++) {
      var a = i * 0.001, c = Math.cos(a), n = Math.sin(a);
      p = [p[0] * c - p[1] * n, p[0] * n + p[1] * c, p[2]]; s += p[0];
    }
    return s;
  }],
  ['access-fannkuch', function () {
    var best = 0;
    for (var r = 0; r < 2000; r++) {
      var q = [3, 1, 4, 0, 6, 2, 5, 7], f = 0;
      while (q[0]) { q = q.slice(0, q[0] + 1).reverse().concat(q.slice(q[0] + 1)); f++; }
      best = Math.max(best, f);
    }
    return best;
  }],
  ['bitops-bits-in-byte', function () {
    var s = 0;
    for (var i = 0; i < 300000; i++) { var b = i & 255; while (b) { s += b & 1; b >>= 1; } }
    return s;
  }],
  ['controlflow-recursive', function () {
    function fib(n) { return n < 2 ? n : fib(n - 1) + fib(n - 2); }
    return fib(24);
  }],
  ['math-partial-sums', function () {
    var s = 0;
    for (var k = 1; k < 300000; k++) s += 1 / (k * k) + Math.pow(2 / 3, k) + (k & 1 ? 1 : -1) / k;
    return s;
  }],
  ['string-base64', function () {
    var t = '';
    for (var i = 0; i < 20000; i++) t += String.fromCharCode(65 + i % 26);
    for (var r = 0; r < 10; r++) t = atob(btoa(t));
    return t.length;
  }],
  ['regexp-dna', function () {
    var dna = '', n = 0;
    for (var i = 0; i < 50000; i++) dna += 'acgt'[(i * 7 + (i >> 3)) & 3];
    [/agggtaaa|tttaccct/ig, /[cgt]gggtaaa|tttaccc[acg]/ig, /a[act]ggtaaa|tttacc[agt]t/ig].forEach(function (re) {
      n += (dna.match(re) || []).length;
    });
    return n;
  }]
];
