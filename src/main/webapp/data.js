// Page script of the data pages (views, study groups, assays): the functions that the HTML
// written by FileString and the data pages calls.

// download of a stored file through the FileExport servlet
function checkFB(file, user, owner, ownerGroup) {
  window.location = 'FileExport?file=' + encodeURIComponent(file) + '&user=' + encodeURIComponent(user);
}

// list of several files of one row: the hidden inputs <id>D0, <id>D1, ... (P for protocol files)
function showFiles(sysId, kind) {
  var box = document.getElementById(kind + '-list-' + sysId);
  if (box) {
    box.parentNode.removeChild(box);
    return;
  }
  box = document.createElement('div');
  box.id = kind + '-list-' + sysId;
  for (var k = 0; ; k++) {
    var field = document.getElementById(sysId + kind + k);
    if (!field) break;
    var link = document.createElement('a');
    link.href = field.value;
    link.appendChild(document.createTextNode(field.name));
    box.appendChild(link);
    box.appendChild(document.createElement('br'));
  }
  var img = document.getElementById(kind + '-' + sysId);
  img.parentNode.parentNode.insertBefore(box, img.parentNode.nextSibling);
}
function actionShowDF(sysId, colnum) { showFiles(sysId, 'D'); }
function actionShowPF(sysId, colnum) { showFiles(sysId, 'P'); }

// a file chosen in the file field <prefix> of the form: uploaded with the form ("u")
function fileChosen(input, prefix) {
  var name = input.value.substring(Math.max(input.value.lastIndexOf('/'), input.value.lastIndexOf('\\')) + 1);
  document.getElementById('v' + prefix).value = input.value;
  document.getElementById('f' + prefix).value = name == '' ? '' : 'u';
  var shown = document.getElementsByName(prefix);
  for (var i = 0; i < shown.length; i++) {
    if (shown[i].type == 'text') shown[i].value = name;
  }
}

function clearFile(prefix) {
  document.getElementById('v' + prefix).value = '';
  document.getElementById('f' + prefix).value = '';
  var fields = document.getElementsByName(prefix);
  for (var i = 0; i < fields.length; i++) {
    fields[i].value = '';
  }
  return false;
}
function clearDFFile() { return clearFile(dataPrefix); }
function clearPFFile() { return clearFile(protocolPrefix); }

// a stored file is removed from the form; its hidden fields go with it
function deleteFile(spanId) {
  var span = document.getElementById(spanId);
  span.parentNode.removeChild(span);
  return false;
}

// file types: the page lists the types in dataTypes / protocolTypes as {id: name}
function askType(types) {
  var text = '';
  for (var id in types) text += id + ': ' + types[id] + '\n';
  var id = prompt('Type number:\n' + text, '');
  return (id != null && types[id] != null) ? id : null;
}
function setType(types, key, idField, nameField, shown) {
  var id = askType(types);
  if (id != null) {
    document.getElementById(idField).value = id;
    if (nameField) document.getElementById(nameField).value = types[id];
    document.getElementById(shown).textContent = types[id];
  }
  return false;
}
function changeDFType(key) { return setType(dataTypes, key, 't' + key, null, 'u' + key); }
function changePFType(key) { return setType(protocolTypes, key, 't' + key, null, 'u' + key); }
function changeDFType0() { return setType(dataTypes, dataPrefix, 'tt' + dataPrefix, 'tn' + dataPrefix, 'u' + dataPrefix); }
function changePFType0() { return setType(protocolTypes, protocolPrefix, 'tt' + protocolPrefix, 'tn' + protocolPrefix, 'u' + protocolPrefix); }

// sample reference of the assay form: samples.jsp (another window) hands over the chosen object
function sampleChosen(id, text) {
  document.getElementById('aliquotId').value = id;
  document.getElementById('sampleName').textContent = text;
  return false;
}
