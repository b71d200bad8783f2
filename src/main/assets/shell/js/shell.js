/* The browser shell. The app writes window.VellamoConsts (shell/js/config.shell.js) before each
   run; the shell runs the pages it lists, from benchmarkStartIndex up to benchmarkEndIndex, one at a
   time in its iframe, and sends each page's report to the app through the local server:
   GET report?<URL-encoded JSON>,<time>. The app drops what follows the last comma. */
(function ($, window) {
  var C = window.VellamoConsts, index, started, loaded;

  function send(msg) {
    $.ajax({url: 'report?' + encodeURIComponent(JSON.stringify(msg)) + ',' + Date.now(), cache: false});
  }

  function run(i) {
    index = i;
    if (i >= C.benchmarkEndIndex) {
      $('#stage').attr('src', 'about:blank');
      $('#name').text(C.name);
      $('#desc').text('');
      return;
    }
    var d = C.BenchmarkDescriptions[i];
    $('#name').text(d.localizedName);
    $('#desc').text(C.showDescriptions ? d.shortDesc : '');
    $('#progress').text((C.progressBarStart + i - C.benchmarkStartIndex + 1) + ' / ' + C.progressBarCount);
    started = Date.now();
    loaded = 0;
    $('#stage').attr('src', C.benchmarkPrefix + d.location + '?t=' + started);
  }

  /* Called by each page (common/js/vellamo.js) when it has its results or fails. */
  window.VellamoShell = {
    done: function (results, errorCode, errorMessage) {
      var msg = {benchmarkId: C.BenchmarkDescriptions[index].benchmarkId,
                 duration: (Date.now() - started) / 1000, benchmarkLoadTime: loaded, results: results};
      if (errorCode) {
        msg.errorCode = errorCode;
        msg.errorMessage = errorMessage;
      }
      send(msg);
      // the app sets up the next benchmark before its report can arrive
      setTimeout(function () { run(index + 1); }, 1500);
    }
  };

  $(function () {
    $('#browser').attr('src', 'shell/img/' + C.browserImageName);
    $('#stage').on('load', function () {
      if (!loaded && started) loaded = (Date.now() - started) / 1000;
    });
    run(C.benchmarkStartIndex);
  });
})(jQuery, window);
