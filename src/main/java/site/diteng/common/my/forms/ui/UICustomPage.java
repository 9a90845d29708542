/*
 * Assembles a complete HTML document from separately built parts and writes it to the form's
 * response. toString writes them in a fixed order: head (the inline STYLE, then added style
 * sheets), header, message, content and toolbar (swapped on a phone), footer, jQuery, the built-in
 * SCRIPT, the added script functions, script files, and finally the added script code inside one
 * DOMContentLoaded handler. Content is a UIComponent that remembers the form, so formOf can find
 * the form from any component by climbing owners. formCount is shared by createForm and both
 * createSearch overloads, so forms on one page get distinct ids form1, form2 and so on.
 */
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * A plain HTML page of a form: header (path and title), message, content (grids, forms, lists),
 * toolbar (sections of help and links), footer (buttons) and the page scripts. execute() writes it
 * to the form's response.
 */
public class UICustomPage implements IPage {
    /** A link the program writes into a message, kept as a link once the message is escaped. */
    private static final Pattern MESSAGE_LINK = Pattern.compile(
            "&lt;a href=(&#39;|&quot;)((?:(?!&#39;|&lt;|&gt;|&quot;).)*)\\1( target=(&#39;|&quot;)_blank\\4)?&gt;"
                    + "((?:(?!&lt;).)*)&lt;/a&gt;");
    /**
     * JavaScript written into every page after the footer and jQuery. Added script functions and
     * files come after it, so a later function with the same name, such as page_main, replaces the
     * one here. Its functions rely on what the Java side writes: grids as table.dbgrid with
     * td[data-field] cells, row ids trN with further rows trN_M, forms found by id, pickers named
     * in data-dialog attributes, and server answers in JSON with message and result (or msg for
     * shop_addTBNo). selectLotNo relies on the variable clicked, which a capture-phase click
     * listener sets before any other click handler runs.
     */
    private static final String SCRIPT = """
            // The page's values that its own code sets (Application.overallRefresh, a line's Rate1_, ...).
            var Application = {};

            function submitForm(formId, opera, action) {
                var form = document.getElementById(formId);
                if (!form)
                    return;
                if (action)
                    form.action = action;
                var input = form.querySelector('input[name="opera"]');
                if (!input) {
                    input = document.createElement('input');
                    input.type = 'hidden';
                    input.name = 'opera';
                    form.appendChild(input);
                }
                input.value = opera === undefined ? 'submit' : opera;
                if (form.requestSubmit)
                    form.requestSubmit();
                else
                    HTMLFormElement.prototype.submit.call(form);
            }

            // Posts the DataSet (head and body) in JSON to url as the parameter data, shows the answer's
            // message and reloads the page when it succeeded.
            function postDataSet(url, data) {
                fetch(url, {
                    method: 'POST',
                    headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
                    body: 'data=' + encodeURIComponent(JSON.stringify(data))
                }).then(function (response) {
                    return response.json();
                }).then(function (result) {
                    alert(result.message);
                    if (result.result)
                        location.reload();
                });
            }

            // Posts the grid's lines (gridRows) as a DataSet in JSON to url, the head holding the inputs
            // of the form formId (when given), then shows the answer.
            function updateData(url, formId) {
                var data = { head: {}, body: gridRows() };
                var form = formId ? document.getElementById(formId) : null;
                if (form)
                    form.querySelectorAll('input,select').forEach(function (input) {
                        if (input.name)
                            data.head[input.name] = input.value;
                    });
                postDataSet(url, data);
            }

            // A document past its draft (status 0; none given: a draft) is shown, not edited: the inputs
            // of its head (search) and of a line's form (form1) are read-only.
            function lockDocument(status) {
                if (!Number(status))
                    return;
                document.querySelectorAll('#search input, #form1 input').forEach(function (input) {
                    input.readOnly = true;
                });
            }

            // The load function of a document's pages (lockDocument); a page with more to do has its own.
            function page_main(status) {
                lockDocument(status);
            }

            // The screen of the page (TFrmTranAD of /forms/TFrmTranAD.modify).
            function pageForm() {
                return location.pathname.split('/').pop().split('.')[0];
            }

            // The grid's lines, each cell by its field (an input's value before a text of the same
            // field; a line's further rows, trN_M, belong to its row trN; a cell of no field is left).
            function gridRows() {
                var rows = [];
                document.querySelectorAll('table.dbgrid tr').forEach(function (tr) {
                    var cells = tr.querySelectorAll('td[data-field]');
                    if (!cells.length)
                        return;
                    var row = /^tr[0-9]+_[0-9]+$/.test(tr.id) && rows.length ? rows[rows.length - 1] : {};
                    cells.forEach(function (td) {
                        var input = td.querySelector('input');
                        if (!td.dataset.field)
                            return;
                        if (input)
                            row[td.dataset.field] = input.value;
                        else if (!(td.dataset.field in row))
                            row[td.dataset.field] = td.textContent;
                    });
                    if (row !== rows[rows.length - 1])
                        rows.push(row);
                });
                return rows;
            }

            // The line that holds the element: its record (a phone's lines) or its grid row.
            function lineOf(el) {
                return el.closest('.record') || el.closest('tr');
            }

            // The element of a field in scope: the input of its grid cell, the input or text marked
            // with its role (phone lines), or the form's input of that id.
            function fieldOf(scope, field) {
                return scope.querySelector('td[data-field="' + field + '"] input, [role="' + field + '"], #' + field)
                    || scope.querySelector('td[data-field="' + field + '"]');
            }

            function fieldValue(scope, field) {
                var el = fieldOf(scope, field);
                return !el ? null : Number('value' in el && el.tagName !== 'TD' ? el.value : el.textContent) || 0;
            }

            function setField(scope, field, value) {
                var el = fieldOf(scope, field);
                if (!el)
                    return;
                value = String(Math.round(value * 10000) / 10000);
                if ('value' in el && el.tagName !== 'TD')
                    el.value = value;
                else
                    el.textContent = value;
            }

            // A line's values follow the one typed (field): pieces × pack size = quantity, and
            // quantity × price = amount.
            function recount(scope, field) {
                var rate = fieldValue(scope, 'Rate1_');
                if (field === 'Num1_' && rate)
                    setField(scope, 'Num_', fieldValue(scope, 'Num1_') * rate);
                else if (field === 'Num_' && rate && fieldOf(scope, 'Num1_'))
                    setField(scope, 'Num1_', fieldValue(scope, 'Num_') / rate);
                if (fieldOf(scope, 'OriUP_') && fieldOf(scope, 'OriAmount_'))
                    setField(scope, 'OriAmount_', fieldValue(scope, 'Num_') * fieldValue(scope, 'OriUP_'));
            }

            // A grid cell typed: the line's values follow it, and the line's check box ("key`number`...",
            // where its second part is a number) takes the number and is ticked.
            function onGridEdit() {
                var input = window.event.target;
                var row = lineOf(input);
                var field = input.name || input.getAttribute('role');
                recount(row, field);
                var box = row.querySelector('input[type="checkbox"]');
                var parts = box ? box.value.split('`') : [];
                if (/^-?[0-9.]+$/.test(parts[1])) {
                    parts[1] = input.value;
                    box.value = parts.join('`');
                    box.checked = true;
                }
            }

            function onGridEdit1() {
                onGridEdit();
            }

            // A phone line's input typed (input marked with its field as role).
            function onGridEdit_phone(input) {
                recount(lineOf(input), input.getAttribute('role'));
            }

            function Num_oninput() {
                recount(document, 'Num_');
            }

            function Num1_oninput() {
                recount(document, 'Num1_');
            }

            function OriUP_oninput() {
                recount(document, 'OriUP_');
            }

            // Shows or hides a line's further row (trN_M).
            function displaySwitchID(id) {
                var row = document.getElementById(id);
                if (row)
                    row.style.display = row.style.display === 'none' ? '' : 'none';
            }

            var autoSaveTimer;

            // Saves the document being edited (its save button) every second seconds, when set.
            function initTran(second) {
                var save = document.querySelector('button[onclick^="saveTran"]');
                if (save && Number(second) > 0)
                    autoSaveTimer = setInterval(function () {
                        save.click();
                    }, Number(second) * 1000);
            }

            // The status is being changed: no more automatic saves.
            function updateStatus() {
                clearInterval(autoSaveTimer);
            }

            // Each grid input typed is saved at once: the grid's lines are posted to url.
            function initAutoSave(url) {
                document.querySelectorAll('table.dbgrid input').forEach(function (input) {
                    input.addEventListener('change', function () {
                        fetch(url, {
                            method: 'POST',
                            headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
                            body: 'data=' + encodeURIComponent(JSON.stringify({ head: {}, body: gridRows() }))
                        });
                    });
                });
            }

            // A click on a grid line (not on a control) ticks or unticks its check box.
            function trCheck() {
                document.querySelectorAll('table.dbgrid tr').forEach(function (tr) {
                    tr.addEventListener('click', function (event) {
                        var box = tr.querySelector('input[type="checkbox"]');
                        if (box && !event.target.closest('input,a,button,select,label'))
                            box.checked = !box.checked;
                    });
                });
            }

            // The grid line last clicked on this page is brought into view when the page comes again.
            function trPosition() {
                var key = 'trPosition ' + location.pathname;
                var row = sessionStorage.getItem(key) ? document.getElementById(sessionStorage.getItem(key)) : null;
                if (row)
                    row.scrollIntoView({ block: 'center' });
                document.querySelectorAll('table.dbgrid tr[id]').forEach(function (tr) {
                    tr.addEventListener('click', function () {
                        sessionStorage.setItem(key, tr.id);
                    });
                });
            }

            // A picked code typed over: the name picked with it (the input beside it) is cleared.
            function clearNearHidden() {
                document.querySelectorAll('input[data-dialog]').forEach(function (input) {
                    input.addEventListener('input', function () {
                        var near = input.nextElementSibling;
                        if (near && near.tagName === 'INPUT' && near.readOnly)
                            near.value = '';
                    });
                });
            }

            // Shows text in the page's message box.
            function showMsg(text) {
                var box = document.querySelector('.message');
                if (!box) {
                    box = document.createElement('div');
                    box.className = 'message';
                    document.body.insertBefore(box, document.querySelector('main'));
                }
                box.textContent = text;
            }

            // A short tone: high for a scan taken, low and long for a scan refused.
            function playTone(frequency, seconds) {
                var context = new (window.AudioContext || window.webkitAudioContext)();
                var oscillator = context.createOscillator();
                oscillator.frequency.value = frequency;
                oscillator.connect(context.destination);
                oscillator.start();
                oscillator.stop(context.currentTime + seconds);
            }

            function playSuccessVoice() {
                playTone(880, 0.15);
            }

            function playWarnVoice() {
                playTone(220, 0.6);
            }

            // The scan bar (the form of selector): its code input keeps the focus, selected, so each
            // scan replaces the last and the scanner's Enter sends it.
            function asyncSacn(selector) {
                var form = document.querySelector(selector) || document.querySelector(selector.split(' ').pop());
                var input = form ? form.querySelector('input[type="text"]:not([readonly])') : null;
                if (input) {
                    input.focus();
                    input.select();
                }
            }

            // The approval's remark box: its remark goes with the approval to url.
            function submitCheck(url) {
                var query = new URLSearchParams(location.search);
                var tbNo = document.querySelector('input[name="flowTBNo"]');
                var it = document.querySelector('input[name="flowIt"]');
                location.href = url + '?flowTBNo=' + encodeURIComponent(tbNo && tbNo.value || query.get('tbNo') || '')
                    + '&flowIt=' + encodeURIComponent(it && it.value || query.get('flowIt') || '1')
                    + '&flowRemark=' + encodeURIComponent(document.getElementById('checkRemark').value);
            }

            // The approval record of the document.
            function showFlowRecord(tbNo) {
                location.href = pageForm() + '.showFlowRecord?TBNo=' + encodeURIComponent(tbNo);
            }

            // Deletes the line it of the document (url answers its message in JSON) and shows the rest.
            function deleteAlter(url, it) {
                if (!confirm('确定要删除该笔明细吗？'))
                    return;
                fetch(url + '?it=' + encodeURIComponent(it)).then(function (response) {
                    return response.json();
                }).then(function (result) {
                    alert(result.message);
                    location.reload();
                });
            }

            // The ticked lines (check boxes name) of the source documents (srcTB) for a document (tarTB).
            function getParams(srcTB, tarTB, name) {
                var params = new URLSearchParams();
                params.append('srcTB', srcTB);
                params.append('tarTB', tarTB);
                document.querySelectorAll('input[name="' + name + '"]:checked').forEach(function (box) {
                    params.append('products', box.value);
                });
                return params;
            }

            // The method of the page's screen that adds source lines to its document, by source and target.
            var shopAppendMethods = { OD_AH: 'appendODToAH', BC_AH: 'appendBCToAH', BE_AH: 'appendBEToAH',
                ML_BI: 'copyMLToBI', OD_AD: 'odAppendBody', OP_AD: 'opAppendBody', BQ_BO: 'bqAppendToBO',
                AQ_AO: 'aqAppendToAO', AB_BO: 'ABAppendBody' };

            // Adds the ticked source lines (getParams) to the document and shows the answer.
            function shop_addTBNo(params) {
                var method = shopAppendMethods[params.get('srcTB') + '_' + params.get('tarTB')];
                fetch(pageForm() + '.' + method, { method: 'POST', body: params }).then(function (response) {
                    return response.json();
                }).then(function (result) {
                    alert(result.msg.split('<br/>').join('\\n'));
                });
            }

            // Downloads the export (an .xlsx) of url.
            function exportExcel(url) {
                location.href = url;
            }

            // Opens the prompt of the quantity of labels to print (#inputNum).
            function inputNum() {
                document.getElementById('inputNum').style.display = 'block';
                document.getElementById('num').focus();
            }

            // Prints: the quantity typed (#num) goes with the ticked lines of the form formId to url.
            function submitNum(formId, url) {
                submitForm(formId, document.getElementById('num').value, url);
            }

            // The page's operations (the toolbar's links) stay in view while its long record scrolls.
            function fixOperation() {
                var toolbar = document.querySelector('aside.toolbar');
                if (toolbar)
                    toolbar.style.cssText = 'position:sticky;top:0;background:#fff';
            }

            // Opens (or closes again) under the grid's row recNo the page url (the row's further details).
            function showDetail(recNo, url) {
                var tr = document.getElementById('tr' + recNo);
                var next = tr.nextElementSibling;
                if (next && next.className == 'detail') {
                    next.remove();
                    return;
                }
                tr.insertAdjacentHTML('afterend', '<tr class="detail"><td colspan="' + tr.cells.length
                    + '"><iframe style="width: 100%; height: 20em; border: 0"></iframe></td></tr>');
                tr.nextElementSibling.querySelector('iframe').src = url;
            }

            // Opens the panel that asks the warehouses of the transfer to make of the ticked lines.
            function appendToAH() {
                document.getElementById('appendToAH').style.display = 'block';
            }

            // Makes the transfer: the warehouses chosen go with the ticked lines (form2).
            function submitAppendToAH() {
                var form = document.getElementById('form2');
                ['SrcWHCode', 'TarWHCode', 'EndWHCode'].forEach(function (id) {
                    var hidden = form.querySelector('input[name="' + id.charAt(0).toLowerCase() + id.substring(1) + '"]');
                    if (hidden && document.getElementById(id))
                        hidden.value = document.getElementById(id).value;
                });
                form.submit();
            }

            // The pickers (the framework's dialogs) list the code and name rows of their kind
            // (SelectDialog; arg filters some kinds) and a click on a row fills the inputs the caller
            // names: the code's, then the name's (ids or names, comma separated, or the inputs).
            function openDialog(dialog, inputs, arg) {
                var targets = typeof inputs !== 'string' ? [].concat(inputs) : inputs.split(',').map(function (name) {
                    return document.getElementById(name) || document.querySelector('[name="' + name + '"]');
                });
                var box = document.getElementById('dialog') || document.createElement('div');
                box.id = 'dialog';
                box.style.cssText = 'position:fixed;top:10%;left:20%;right:20%;max-height:70%;overflow:auto;'
                    + 'background:#fff;border:1px solid #888;padding:0.5em;z-index:10';
                box.innerHTML = '<input placeholder="查询"> <a href="javascript:void(0)">关闭</a><table class="dbgrid"></table>';
                document.body.appendChild(box);
                var search = box.querySelector('input');
                box.querySelector('a').onclick = function () {
                    box.remove();
                };
                var list = function () {
                    fetch('SelectDialog?dialog=' + dialog + '&arg=' + encodeURIComponent(arg || '') + '&search='
                        + encodeURIComponent(search.value)).then(function (response) {
                        return response.json();
                    }).then(function (result) {
                        var table = box.querySelector('table');
                        table.innerHTML = '';
                        (result.body || []).forEach(function (row) {
                            var tr = table.insertRow();
                            tr.insertCell().textContent = row.code;
                            tr.insertCell().textContent = row.name;
                            tr.onclick = function () {
                                [row.code, row.name].forEach(function (value, i) {
                                    if (targets[i]) {
                                        targets[i].value = value;
                                        targets[i].dispatchEvent(new Event('change', { bubbles: true }));
                                    }
                                });
                                box.remove();
                            };
                        });
                    });
                };
                search.oninput = list;
                list();
            }

            function showPartStockDialog(inputs) {
                openDialog('showPartStockDialog', inputs);
            }

            function showStorageRegionDialog(inputs) {
                openDialog('showStorageRegionDialog', inputs);
            }

            function showDepartmentDialog(inputs) {
                openDialog('showDepartmentDialog', inputs);
            }

            function showProductDialog(inputs) {
                openDialog('showProductDialog', inputs);
            }

            function showProductClassDialog(inputs) {
                openDialog('showProductClassDialog', inputs);
            }

            function showBrandDialog(inputs) {
                openDialog('showBrandDialog', inputs);
            }

            function showCusDialog(inputs) {
                openDialog('showCusDialog', inputs);
            }

            function showEntrustCusDialog(inputs) {
                openDialog('showEntrustCusDialog', inputs);
            }

            function showSupDialog(inputs) {
                openDialog('showSupDialog', inputs);
            }

            function showUserDialog(inputs) {
                openDialog('showUserDialog', inputs);
            }

            function selectWightUserNet(inputs) {
                openDialog('selectWightUserNet', inputs);
            }

            // type: the kind of receipts (0) or issues (1); none: all
            function showReceiveDispatchDialog(inputs, type) {
                openDialog('showReceiveDispatchDialog', inputs, type);
            }

            function showAccountEditDialog(inputs) {
                openDialog('showAccountEditDialog', inputs);
            }

            function showBOMProcessDialogDialog(inputs) {
                openDialog('showBOMProcessDialogDialog', inputs);
            }

            function showCusBOMProcessDialogDialog(inputs) {
                openDialog('showCusBOMProcessDialogDialog', inputs);
            }

            function showLogisticsDialog(inputs) {
                openDialog('showLogisticsDialog', inputs);
            }

            function selectCsmCorpNo(inputs) {
                openDialog('selectCsmCorpNo', inputs);
            }

            // A line's warehouse cell (input) picked.
            function selectCWCode(input) {
                openDialog('showPartStockDialog', input);
            }

            // A lot of the product with stock left, picked for the lot (LotNo_) of the line last clicked.
            function selectLotNo(partCode) {
                var row = lineOf(clicked);
                openDialog('selectLotNo', fieldOf(row, 'LotNo_'), partCode);
            }

            // A date picked with the browser's own date input.
            function showDateDialog(inputs) {
                var input = typeof inputs === 'string' ? document.getElementById(inputs.split(',')[0]) : [].concat(inputs)[0];
                input.readOnly = false;
                input.type = 'date';
                if (input.showPicker)
                    input.showPicker();
            }

            // A month (yyyyMM) picked with the browser's own month input.
            function showYMDialog(inputs) {
                var input = typeof inputs === 'string' ? document.getElementById(inputs.split(',')[0]) : [].concat(inputs)[0];
                var month = document.createElement('input');
                month.type = 'month';
                month.onchange = function () {
                    input.value = month.value.replace('-', '');
                    month.remove();
                };
                input.after(month);
                if (month.showPicker)
                    month.showPicker();
            }

            // The element last clicked (a javascript: link runs with no event of its own).
            var clicked;
            document.addEventListener('click', function (event) {
                clicked = event.target;
            }, true);

            // A field with a picker (data-dialog: the picker and its arguments, or a javascript: call)
            // opens it when clicked, for itself and the name beside it.
            document.addEventListener('click', function (event) {
                var input = event.target.closest ? event.target.closest('input[data-dialog]') : null;
                if (!input)
                    return;
                var dialog = input.dataset.dialog;
                if (dialog.indexOf('javascript:') === 0)
                    return new Function(dialog.substring('javascript:'.length))();
                var args = dialog.split(',');
                var near = input.nextElementSibling;
                var inputs = near && near.tagName === 'INPUT' && near.readOnly ? [input, near] : [input];
                window[args[0]].apply(null, [inputs].concat(args.slice(1)));
            });
            """;
    /**
     * Base styles written into the head before the added style sheets, so those sheets win on
     * equal specificity. The expend rules hide a line's further rows until the class open is added
     * to them.
     */
    private static final String STYLE = """
            body { font-family: sans-serif; margin: 0 1em; }
            header nav a { margin-right: 0.3em; }
            .message { border: 1px solid #c90; background: #ffe; padding: 0.5em; margin: 0.5em 0; }
            table.dbgrid { border-collapse: collapse; width: 100%; }
            table.dbgrid th, table.dbgrid td { border: 1px solid #ccc; padding: 0.2em 0.4em; }
            .field { margin: 0.4em 0; } .field label { display: inline-block; min-width: 8em; }
            .required { color: red; } .record { border-bottom: 1px solid #ccc; padding: 0.3em 0; }
            aside.toolbar { border-top: 1px solid #ccc; margin-top: 1em; }
            footer { margin: 1em 0; } footer a.button { border: 1px solid #888; padding: 0.2em 0.8em; }
            .line.expend { display: none; } .record.open .line.expend { display: block; }
            tr.expend { display: none; } tr.expend.open { display: table-row; }
            """;
    private final IForm form;
    /**
     * The header, toolbar and footer are created with no owner, so they are not inside content;
     * toString writes each of them separately in its own place.
     */
    private final UIHeader header = new UIHeader(null);
    private final UIComponent content;
    private final UIToolbar toolbar = new UIToolbar(null);
    private final UIFooter footer = new UIFooter(null);
    /**
     * Style sheet and script addresses are written in the order they were added, each escaped into
     * its href or src.
     */
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<String> cssFiles = new ArrayList<>();
    /**
     * scriptCodes run inside the DOMContentLoaded handler; scriptFunctions are written as the page
     * is read, before the script files.
     */
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    /**
     * Null or empty means no message box is written.
     */
    private String message;
    /**
     * Only ever incremented, so form ids are not reused within one page object.
     */
    private int formCount;
    /**
     * When null, the body gets no data-search-waiting attribute.
     */
    private String searchWaitingId;

    /** The content of a page: knows the page's form. */
    private static class Content extends UIComponent {
        /**
         * Read by formOf once it reaches this component while climbing the owner chain.
         */
        private final IForm form;

        Content(IForm form) {
            super(null);
            this.form = form;
        }
    }

    public UICustomPage(IForm form) {
        this.form = form;
        this.content = new Content(form);
        // The phone flag is set here from the form, and getToolBar(IForm) can set it again later;
        // toString reads it to choose the order of content and toolbar.
        header.setSession(form.getSession());
        toolbar.setPhone(form.isPhone());
    }

    /** The form of the page whose content holds the component. */
    public static IForm formOf(UIComponent component) {
        // Climbs from the component through getOwner until it meets the Content object. A
        // component in the header, toolbar or footer never reaches it, because those parts have no
        // owner, and so ends in the exception below.
        for (UIComponent item = component; item != null; item = item.getOwner())
            if (item instanceof Content page)
                return page.form;
        throw new IllegalArgumentException("the component is not in a page's content");
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /** Puts a value into the request's attributes (read back with getRequest().getAttribute). */
    public UICustomPage put(String key, Object value) {
        // Request attributes last only for the current request, so a value put here is visible
        // only to code that runs while this request is handled.
        form.getRequest().setAttribute(key, value);
        return this;
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIFooter getFooter() {
        return footer;
    }

    /** The toolbar of the page. */
    public UIToolbar getToolBar() {
        // The same toolbar object that getToolBar(IForm) returns; this overload leaves its phone
        // flag unchanged.
        return toolbar;
    }

    /** The page itself, as the document that holds the content. */
    public UICustomPage getDocument() {
        return this;
    }

    /** Puts the component, with that id, at the end of the content. */
    public UICustomPage add(String id, UIComponent component) {
        // Sets the id before adding, replacing any id the component already had.
        component.setId(id);
        content.addComponent(component);
        return this;
    }

    /** Adds HTML written by the consumer at the end of the content. */
    public UICustomPage appendContent(Consumer<HtmlWriter> writer) {
        // The anonymous component joins content through its constructor's owner. The writer is
        // called only when the content is output, so it sees the state at render time, not the
        // state when it was added.
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
        return this;
    }

    /** Adds a style sheet to load (its address as given). */
    public UICustomPage addCssFile(String file) {
        cssFiles.add(file);
        return this;
    }

    /** The toolbar of the page, laid out for the form's client (below the content on a phone). */
    public UIToolbar getToolBar(IForm form) {
        // The toolbar is shared by the whole page, so this changes where it is placed in the
        // entire page, not only for this caller.
        toolbar.setPhone(form.isPhone());
        return toolbar;
    }

    /**
     * Components owned by this object are rendered inside main, between the header/toolbar and the
     * footer.
     */
    public UIComponent getContent() {
        return content;
    }

    /** A grid of the records of dataSet, placed in owner. */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    /**
     * A box (CSS class: kind and name) in owner of the rows a service gave, under its title: a
     * column for each field; the service's message instead when it failed.
     */
    public UIDiv createRowsBox(UIComponent owner, String kind, String name, String title, DataSet rows) {
        // For example, kind "card" and name "sales" give the outer class "card sales" and child
        // classes "cardTitle" and "cardMessage".
        UIDiv box = new UIDiv(owner).setCssClass(kind + " " + name);
        new UIDiv(box).setCssClass(kind + "Title").setText(title);
        // A state of zero or below is treated as failure, and the DataSet's message is shown
        // instead of a grid.
        if (rows.state() <= 0) {
            new UIDiv(box).setCssClass(kind + "Message").setText(rows.message());
            return box;
        }
        DataGrid grid = createGrid(box, rows);
        // One text column of width 4 per field, in the DataSet's field order, each headed by the
        // raw field name.
        for (String field : rows.fields().names())
            new StringField(grid, field, field, 4);
        return box;
    }

    /** A new edit form in the content, with an id of its own in the page (form1, form2, ...). */
    public UIFormVertical createForm() {
        UIFormVertical result = new UIFormVertical(content, form);
        // The counter is incremented before use, so the first form is form1; calling createSearch
        // and then createForm gives form1 and form2.
        result.setId("form" + (++formCount));
        return result;
    }

    /** A search form in the content; the values not sent are taken from the buffer. */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal result = new UIFormHorizontal(content, form, buff);
        result.setId("form" + (++formCount));
        return result;
    }

    /** A search form in the content that keeps no values. */
    public UIFormHorizontal createSearch() {
        // With a null buffer, no values are loaded from or kept in a buffer.
        return createSearch(null);
    }

    /** The id of the search form the page waits on while it is sent. */
    public UICustomPage setSearchWaitingId(String searchWaitingId) {
        // Written as the body's data-search-waiting attribute, escaped, when the page is output.
        this.searchWaitingId = searchWaitingId;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public UICustomPage setMessage(String message) {
        // Replaces any earlier message; only one message box is shown.
        this.message = message;
        return this;
    }

    /**
     * The request parameter of that name when sent (then also kept in the buffer), else the
     * buffer's value ("" when none).
     */
    public String getValue(MemoryBuffer buff, String key) {
        // A sent parameter wins even when it is an empty string, and it is written back to the
        // buffer so a later request without it gets this value.
        String value = form.getRequest().getParameter(key);
        if (value != null) {
            buff.setValue(key, value);
            return value;
        }
        String saved = buff.getString(key);
        // When neither the request nor the buffer has the key, callers get "" rather than null.
        return saved == null ? "" : saved;
    }

    /** Adds a script file to load (its address as given). */
    public UICustomPage addScriptFile(String file) {
        // Files load after the built-in SCRIPT and the added functions, so they can use what those
        // declare, and before the DOMContentLoaded code runs.
        scriptFiles.add(file);
        return this;
    }

    /** Adds script code, run once the page is loaded. */
    public UICustomPage addScriptCode(Consumer<HtmlWriter> code) {
        // Code pieces are written one after another into a single listener, in the order added.
        scriptCodes.add(code);
        return this;
    }

    /** Adds script code run as the page is read, before its script files (functions, variables). */
    public UICustomPage addScriptFunction(Consumer<HtmlWriter> code) {
        // All functions share one script element, written after the built-in SCRIPT and before any
        // script file.
        scriptFunctions.add(code);
        return this;
    }

    /** Writes the page as HTML (UTF-8) to the form's response. */
    @Override
    public String execute() throws IOException {
        HttpServletResponse response = form.getResponse();
        // The encoding is set before getWriter is called, because the servlet API fixes the
        // writer's encoding when the writer is obtained.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        // The whole page is built as one string and printed at once; null is returned because the
        // output has already been written.
        response.getWriter().print(toString());
        return null;
    }

    /** The page's HTML. */
    @Override
    public String toString() {
        // The title is worked out before the header's title is filled in below, so pageTitle can
        // still fall back to the Webform name or the form id.
        String title = pageTitle();
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"UTF-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.print("<title>").text(title).println("</title>");
        html.print("<style>").print(STYLE).println("</style>");
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"%s\">", HtmlWriter.escape(file));
        if (searchWaitingId == null)
            html.println("</head><body>");
        else
            html.println("</head><body data-search-waiting=\"%s\">", HtmlWriter.escape(searchWaitingId));
        // When no page title was set, the header gets the same text as the title element, keeping
        // them the same.
        if (header.getPageTitle() == null)
            header.setPageTitle(title);
        header.output(html);
        // The message goes through messageHtml, so its text is escaped except for the link forms
        // that method rebuilds.
        if (message != null && !message.isEmpty())
            html.print("<div class=\"message\">").print(messageHtml(message)).println("</div>");
        // On a phone the toolbar comes after main; otherwise it comes before it.
        if (toolbar.isPhone()) {
            outputContent(html);
            toolbar.output(html);
        } else {
            toolbar.output(html);
            outputContent(html);
        }
        footer.output(html);
        // jQuery is loaded before SCRIPT and everything added, so any of those can use it.
        html.println("<script src=\"webjars/jquery/3.7.1/jquery.min.js\"></script>");
        html.print("<script>").print(SCRIPT).println("</script>");
        if (!scriptFunctions.isEmpty()) {
            html.println("<script>");
            for (Consumer<HtmlWriter> code : scriptFunctions)
                code.accept(html);
            html.println("</script>");
        }
        for (String file : scriptFiles)
            html.println("<script src=\"%s\"></script>", HtmlWriter.escape(file));
        // The handler is written only when there is code to run, so pages without added code get
        // no empty listener.
        if (!scriptCodes.isEmpty()) {
            html.println("<script>");
            html.println("window.addEventListener('DOMContentLoaded', function () {");
            for (Consumer<HtmlWriter> code : scriptCodes)
                code.accept(html);
            html.println("});");
            html.println("</script>");
        }
        html.println("</body></html>");
        return html.toString();
    }

    private void outputContent(HtmlWriter html) {
        // showMsg in SCRIPT inserts its box before this main element when the page has none.
        html.println("<main>");
        content.output(html);
        html.println("</main>");
    }

    /** The header's title, else the form's menu name, else the form's id. */
    private String pageTitle() {
        // Checks in order: the header's title, a non-empty name from the Webform annotation on the
        // form's class, then the form's id.
        if (header.getPageTitle() != null)
            return header.getPageTitle();
        Webform webform = form.getClass().getAnnotation(Webform.class);
        if (webform != null && !webform.name().isEmpty())
            return webform.name();
        return form.getId();
    }

    /**
     * The message as HTML: its text escaped, but the links the program writes into messages
     * (&lt;a href='address'&gt;caption&lt;/a&gt;, or with double quotes, address not javascript:, opened in a new
     * window with target="_blank") stay links.
     */
    static String messageHtml(String message) {
        // Escaping comes first, so the pattern matches links in their escaped form. A message
        // written as <a href='x'>caption</a> is found as its entity-escaped text, and the caption
        // in group 5 stays escaped.
        String text = HtmlWriter.escape(message);
        Matcher matcher = MESSAGE_LINK.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // Group 2 is the address. The pattern does not let it hold an escaped quote or angle
            // bracket, so putting it back between double quotes keeps it inside the href
            // attribute.
            String url = matcher.group(2);
            // only relative addresses and http(s) links: no script: scheme gets through
            boolean safe = !url.contains(":") || url.startsWith("http://") || url.startsWith("https://");
            // A relative "FrmA.modify?x=1" becomes a link, and so does a target of _blank when
            // group 3 matched. An address with a colon that is not http or https, such as
            // "mailto:x", is left as the escaped text of the match.
            String link = safe ? String.format("<a href=\"%s\"%s>%s</a>", url,
                    matcher.group(3) == null ? "" : " target=\"_blank\"", matcher.group(5)) : matcher.group();
            // quoteReplacement stops a $ or \ in the link from being read as a group reference by
            // appendReplacement.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(link));
        }
        // Copies the text after the last match, or the whole escaped message when nothing matched.
        matcher.appendTail(sb);
        return sb.toString();
    }
}
