package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

	/**
	 * 将选取的多张领料单进行合并
	 */
	public IPage mergeBA() {
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
			String[] items = getRequest().getParameterValues("items");
			if (items == null || items.length == 0) {
				buff.setValue("msg", Lang.as("请先勾需要合并的单据"));
				return new RedirectPage(this, getId());
			}

			// 检查单据状态，如果生效了，或者作废了，则不能合并
			DataSet dataIn = new DataSet();
			for (String item : items) {
				// 其中的 TB No
				String[] arr = item.split("`");
				// 只能合并新单据
				if (!"0".equals(arr[1])) {
					buff.setValue("msg", Lang.as("生效或作废的单据不能合并"));
					return new RedirectPage(this, getId());
				}
				dataIn.append();
				dataIn.setValue("TBNo_", arr[0]);
			}

			ServiceSign svr = ManufactureServices.TAppTranBA.mergeBA.callLocal(this, dataIn);
			if (svr.isFail()) {
				buff.setValue("msg", svr.dataOut().message());
			} else {
				// The merge service returns the number of the document it produced, which is shown
				// to the user.
				String tbNo = svr.dataOut().head().getString("tbNo");
				buff.setValue("msg", String.format(Lang.as("合并领料单成功,单号为 %s"), tbNo));
			}
			return new RedirectPage(this, getId());
		}
	}

	/**
	 * 根据Excel单据中的货号与数量，向领料单中添加商品
	 */
	public IPage importExcel() {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu(getId(), getName());
		header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
		header.setPageTitle(Lang.as("从Excel导入"));

		// 单据主体部分
		UIForm form = new UIForm(jspPage.getDocument().getContent());
		form.setCssClass("importExeclForm");
		form.setEnctype("multipart/form-data");
		form.addHidden("target1", "import template");
		form.addHidden("target2", "import template");
		form.addHidden("tbNo", getRequest().getParameter("tbNo"));

		new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
		new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine(Lang.as("注：导入领料单一次不能超过500笔"));
		UITextBox input = new UITextBox(form);
		input.setType("file");
		input.setId("file1");
		input.setName("file1");

		ButtonField btn1 = new ButtonField(null, null, null);
		btn1.setOwner(form);
		btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

		ButtonField btn2 = new ButtonField(null, null, null);
		btn2.setOwner(form);
		btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

		jspPage.addScriptCode(html -> {
			html.print("$('button[name=%s]').click(function(){", btn2.getId());
			html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
			html.print("});");
		});

		UIGroupBox box2 = new UIGroupBox(form);
		new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

		try {
			ImportExcel imp = new ImportExcel(getRequest(), getResponse());
			// 设置读取模板文件
			imp.setTemplateId(TFrmTranBA.class.getSimpleName() + ".importExcel");
			imp.init(this);
			// A template download request writes the file straight to the response, so no page is
			// returned.
			if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
				imp.exportTemplate();
				return null;
			}

			String tbNo = getRequest().getParameter("tbNo");
			// Without the import flag the page is only being displayed, not submitted.
			if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
				return jspPage;
			}
			DataSet dataSet = imp.dataSet();
			if (dataSet.eof()) { // 防止导入文件之前没有勾选导入文件
				jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
				return jspPage;
			}
			// Each record of the uploaded set is read as its own sheet and appended to the same
			// document, with a separate save for each.
			while (dataSet.fetch()) {
				DataSet data = imp.readFileData(dataSet.current());
				this.excelAppend(data, tbNo);
			}
			return new RedirectPage(this, this.getTranBAUrl("modify")).put("tbNo", tbNo);
		} catch (ColumnValidateException err) {
			// Column numbers are shown starting from 1.
			new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"),
					err.getRow(), err.getCol() + 1, err.getMessage())));
			return jspPage;
		} catch (Exception e) {
			new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
			return jspPage;
		}
	}

	private void excelAppend(DataSet data, String tbNo) throws WorkingException, DataValidateException, DataQueryException {
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
				getTranBAUrl("modify")); TranBARecord obj = new TranBARecord(this)) {
			DataSet dsBA = obj.open(tbNo);
			boolean cwctrl = EnableTranDetailCW.isOn(this);// true 即為啟用倉別加細資料
			while (data.fetch()) {
				String partCode = data.getString("PartCode_");
				double num = data.getDouble("Num_");
				// One non-positive quantity rejects the whole file; nothing is saved because
				// modify is only called after every row passes.
				if (num <= 0) {
					throw new DataValidateException(Lang.as("Excel中存在的数量小于或等于0的商品，不允许导入！"));
				}
				String remark = data.getString("Remark_");
				// The warehouse code is read from the modify page's buffer, so the lookup uses
				// whatever warehouse that page last stored for this user.
				ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
						DataRow.of("TB_", TBType.BA.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
				if (svr1.isFail()) {
					throw new WorkingException(svr1.message());
				}
				DataSet set = svr1.dataOut();
				if (set.eof()) {
					throw new DataQueryException(
							String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
				}
				// Products with Classify_ 1 cannot be imported directly.
				if (set.getInt("Classify_") == 1) {
					throw new DataValidateException(
							String.format(Lang.as("商品 %s 为型号商品，不允许导入！"), partCode));
				}
				// A part already on the document is not added twice: the imported quantity is
				// added to the existing row's Num_, and that row's remark, warehouse and price
				// fields stay as they were.
				if (dsBA.locate("PartCode_", partCode)) {
					dsBA.setValue("Num_", dsBA.getDouble("Num_") + num);
				} else {
					dsBA.append();
					dsBA.copyRecord(set.current(),
							new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_", "Rate1_" },
							new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_", "Rate1_" });

					dsBA.setValue("Num_", num);
					dsBA.setValue("Remark_", remark);
					dsBA.setValue("SpareNum_", 0);
					dsBA.setValue("CorpNo_", dsBA.head().getString("CorpNo_"));
					// The line number is the row's position after append, so it is only unique
					// while rows are appended in order.
					dsBA.setValue("It_", dsBA.recNo());
					dsBA.setValue("TBNo_", tbNo);
					dsBA.setValue("PartCode_", partCode);
					// With the detail-warehouse option on, the warehouse comes from the product
					// lookup; otherwise every new line uses the warehouse in the document head.
					if (cwctrl) {
						dsBA.setValue("CWCode_", set.getString("CWCode_"));
					} else {
						dsBA.setValue("CWCode_", dsBA.head().getString("WHCode_"));
					}
					dsBA.setValue("CostUP_", 0);
					dsBA.setValue("Final_", false);
					if (dsBA.getDouble("Rate1_") == 0)
						dsBA.setValue("Rate1_", 1);
				}
				// Num1_ is Num_ divided by Rate1_, so a new row whose Rate1_ was 0 is set to 1
				// above; for example, Num_ 12 with Rate1_ 4 gives Num1_ 3.
				dsBA.setValue("Num1_", dsBA.getDouble("Num_") / dsBA.getDouble("Rate1_"));
				// Recomputed after every row, so a merged line's amount reflects the summed
				// quantity, for example 5 + 3 at OriUP_ 2.5 gives 20.
				dsBA.setValue("OriAmount_", dsBA.getDouble("OriUP_") * dsBA.getDouble("Num_"));
			}
			// Rows from the file are saved together here; if this fails, none of them are kept.
			if (!obj.modify()) {
				throw new WorkingException(obj.getMessage());
			}
			buff.setValue("msg", Lang.as("添加成功！"));
			// Passes the final line count of the document, including lines that were there before
			// the import.
			Application.getBean(this, ShoppingImpl.class).write(TBType.BA, tbNo, dsBA.size());
		}
	}

}
