// Page script of TFrmWHAccess: grants (append) or revokes (delete) the checked pairs.
function save(opera) {
    var form = document.getElementById('form');
    form.querySelector('input[name="' + opera + '"]').value = '1';
    form.action = 'TFrmWHAccess.save';
    form.submit();
}
