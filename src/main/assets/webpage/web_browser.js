// The page's script (served as /common/web_browser.js): lists and downloads what the phone
// shares, shows every transfer with a cancel button, and uploads the files the user picks.
(function () {
  var queue = [];
  var uploading = false;
  var serial = 0;

  function request(method, path, headers, body, done) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, path);
    for (var name in headers) {
      if (headers[name]) xhr.setRequestHeader(name, headers[name]);
    }
    xhr.onload = function () { if (done) done(xhr.status, xhr.responseText); };
    xhr.onerror = function () { if (done) done(0, ''); };
    xhr.send(body);
  }

  function element(tag, text) {
    var node = document.createElement(tag);
    if (text !== undefined) node.textContent = text;
    return node;
  }

  function size(bytes) {
    if (bytes < 1024) return bytes + ' B';
    if (bytes < 1048576) return (bytes / 1024).toFixed(1) + ' KB';
    return (bytes / 1048576).toFixed(1) + ' MB';
  }

  // download_info answers only the items shared since the previous call, so rows are appended.
  function refreshDownloads() {
    request('GET', '/get/download_info', {}, null, function (status, text) {
      if (status !== 200) return;
      var list = document.getElementById('downloads');
      JSON.parse(text).forEach(function (item) {
        var row = element('li');
        var preview = element('img');
        preview.src = '/img/' + encodeURIComponent(item.id);
        preview.alt = '';
        var link = element('a', item.name);
        link.href = '/get/download_url?g_id=' + encodeURIComponent(item.g_id)
            + '&id=' + encodeURIComponent(item.id);
        link.setAttribute('download', '');
        row.appendChild(preview);
        row.appendChild(link);
        row.appendChild(element('span', ' ' + size(item.size)));
        list.appendChild(row);
      });
    });
  }

  // A row's icon for its state: uploading, downloading, done, cancelled or failed.
  function stateIcon(item) {
    if (item.state === 'completed') return '/common/comp';
    if (item.state === 'cancelled') return '/common/download';
    if (item.state === 'failed') return '/common/error';
    return item.direction === 'send' ? '/common/upload' : '/common/cloud';
  }

  function refreshTransfers() {
    request('GET', '/get/transfer_info', {}, null, function (status, text) {
      if (status !== 200) return;
      var items = JSON.parse(text);
      var list = document.getElementById('transfers');
      list.innerHTML = '';
      document.getElementById('empty').style.display = items.length ? 'none' : '';
      items.forEach(function (item) {
        var arrow = item.direction === 'send' ? '\u2191 ' : '\u2193 ';
        var row = element('li', arrow + item.name + '  ' + size(item.bytes) + ' / '
            + size(item.size) + '  ' + item.state + ' ');
        var icon = element('img');
        icon.src = stateIcon(item);
        icon.alt = '';
        row.insertBefore(icon, row.firstChild);
        if (item.state === 'active' || item.state === 'queued') {
          var cancel = element('button', '\u00d7');
          cancel.onclick = function () {
            request('GET', '/cancel_item', { item_id: item.id, g_id: item.g_id }, null,
                refreshTransfers);
          };
          row.appendChild(cancel);
        }
        list.appendChild(row);
      });
    });
  }

  // Declares the files with /list_info, then posts them one at a time.
  function send(files) {
    var manifest = [];
    var batch = [];
    for (var i = 0; i < files.length; i++) {
      var id = 'up' + Date.now().toString(36) + '-' + (serial++);
      manifest.push({ name: files[i].name, id: id, size: files[i].size, revision: 1 });
      batch.push({ id: id, file: files[i] });
    }
    if (!batch.length) return;
    request('POST', '/list_info', { 'Content-Type': 'text/plain;charset=utf-8' },
        JSON.stringify(manifest) + '_end_', function (status) {
          if (status !== 200) return;
          queue = queue.concat(batch);
          uploadNext();
        });
  }

  function uploadNext() {
    if (uploading || !queue.length) return;
    uploading = true;
    var upload = queue.shift();
    var form = new FormData();
    form.append('file', upload.file, upload.file.name);
    request('POST', '/', { item_id: upload.id, declaration_revision: '1' }, form, function () {
      uploading = false;
      refreshTransfers();
      uploadNext();
    });
  }

  var picker = document.getElementById('picker');
  picker.onchange = function () {
    send(picker.files);
    picker.value = '';
  };
  var drop = document.getElementById('drop');
  if (drop) {
    drop.ondragover = function (event) { event.preventDefault(); };
    drop.ondrop = function (event) {
      event.preventDefault();
      send(event.dataTransfer.files);
    };
  }
  refreshDownloads();
  refreshTransfers();
  setInterval(function () {
    refreshDownloads();
    refreshTransfers();
  }, 1000);
})();
