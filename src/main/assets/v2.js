function setupV2() {
  var e = document.createEvent('Event');
  e.initEvent('cipready', true, true);
  document.dispatchEvent(e);
}
