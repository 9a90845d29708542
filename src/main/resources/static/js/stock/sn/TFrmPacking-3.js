// Page script of TFrmPacking (扫描及装箱): its boxes, the scan of goods into a box, the goods
// packed without scanning.

// The boxes page: with no stock-up area set up, says where to set them and turns off adding a box.
function initSite() {
    var site = document.getElementById('Site_');
    if (!site || site.options.length)
        return;
    site.insertAdjacentHTML('afterend', ' <a href="TFrmTranScanBCSite">请先设置备货区域</a>');
    site.form.querySelector('button[type="submit"]').disabled = true;
}

// The boxes page: posts each box (BoxNo_, its checkbox's value) with the weight typed in its row
// (Wight_) to url, shows the answer and reloads the page when it succeeded.
function updateData(url) {
    var data = { head: {}, body: [] };
    document.querySelectorAll('input[name="Wight_"]').forEach(function (input) {
        var box = lineOf(input).querySelector('input[name="checkboxName"]');
        data.body.push({ BoxNo_: box.value, Wight_: input.value });
    });
    postDataSet(url, data);
}

// The scan page: puts the scan bar into the footer, hidden until loadBottom shows it (it is not
// shown once the order is closed). It sends a barcode and its quantity (a negative one takes the
// goods out of the box) to TFrmPacking.scanGoods.
function page_main() {
    document.querySelector('footer').insertAdjacentHTML('afterbegin',
        '<form action="TFrmPacking.scanGoods" method="post" style="display: none">'
        + '<span class="site"></span> 条码<input type="text" name="barcode" autocomplete="off"> '
        + '数量<input type="text" name="num" style="width: 4em"> <button>扫描</button></form>');
}

// The scan page: shows the scan bar with the quantity last scanned (1 at first), the box's
// stock-up area and the barcode last scanned, selected, so that the next scan replaces it.
function loadBottom(num, scanSite, barcode) {
    var form = document.querySelector('footer form');
    form.num.value = num || 1;
    form.querySelector('.site').textContent = '备货区域：' + scanSite;
    form.barcode.value = barcode;
    form.style.display = '';
    form.barcode.select();
}

// The scan page: posts the box (the inputs of the button's form, a checkbox only when ticked)
// and its lines (gridRows) to url, shows the answer and reloads the page when it succeeded.
function saveTranNet(url, button) {
    var data = { head: {}, body: gridRows() };
    button.form.querySelectorAll('input').forEach(function (input) {
        if (input.name && (input.type != 'checkbox' || input.checked))
            data.head[input.name] = input.value;
    });
    postDataSet(url, data);
}

// The scan page: asks for the new quantity of a product in the box and has
// TFrmPacking.updateNum pack or take out the difference.
function updateNum(num, partCode) {
    var newNum = prompt('请输入商品 ' + partCode + ' 的新数量：', num);
    if (newNum === null)
        return;
    location.href = 'TFrmPacking.updateNum?partCode=' + encodeURIComponent(partCode) + '&oldNum=' + num
        + '&newNum=' + encodeURIComponent(newNum);
}

// The scan page: shows, in place of the box's lines, the products of the order still to be
// scanned (those whose quantity not yet packed, NotNum_, is above 0).
function getNotScanProduct() {
    fetch('TFrmPacking.getNotScanProduct').then(function (response) {
        return response.json();
    }).then(function (result) {
        if (!result.result) {
            alert(result.message);
            return;
        }
        var table = document.querySelector('main table.dbgrid');
        table.innerHTML = '<tr><th>序</th><th>品名规格</th><th>品牌</th><th>单位</th><th>出货数量</th><th>已扫数量</th><th>未扫数量</th></tr>';
        JSON.parse(result.data).body.filter(function (row) {
            return row.NotNum_ > 0;
        }).forEach(function (row, i) {
            var tr = table.insertRow();
            [i + 1, row.descSpec, row.Brand_, row.Unit_, row.BCNum_, row.SNNum_ || 0, row.NotNum_].forEach(function (value, j) {
                // the name and spec come as the server's link to the product
                if (j == 1)
                    tr.insertCell().innerHTML = value;
                else
                    tr.insertCell().textContent = value;
            });
        });
    });
}

// The goods packed without scanning, on a phone: the quantity typed for a product becomes the
// quantity its checkbox sends ("barcode`quantity").
function updateIDCode_phone(input) {
    var checkbox = input.closest('.record').querySelector('input[name="idCode"]');
    checkbox.value = JSON.parse(input.dataset.wait_num_).IDCode_ + '`' + input.value;
}
