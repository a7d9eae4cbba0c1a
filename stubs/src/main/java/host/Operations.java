// Stand-in operation runner: form plug-in events, operation service plug-ins, validators and the store work of an operation.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;

public class Operations {
	/** The operation type of a key: optypes=key:type in the definition, else the key itself. */
	public static String type(FormDef def, String key) {
		String type = def == null ? null : def.pairs("optypes").get(Host.lower(key));
		return type == null || type.isEmpty() ? Host.lower(key) : type;
	}

	/** A view runs an operation: beforeDoOperation (may cancel), the service side, the view's follow-up, afterDoOperation. */
	public static OperationResult invoke(FormView view, String key, OperateOption option) {
		FormDef entityDef = FormDef.find(view.getEntityId());
		String type = type(entityDef != null && entityDef.props.containsKey("optypes") ? entityDef : view.def, key);
		FormOperate op = "saveandnew".equals(type) ? new SaveAndNew() : new FormOperate();
		op.init(key);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
		view.firePlugins(p -> p.beforeDoOperation(before));
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			return result;
		}
		if ("close".equals(type)) {
			// the close operation closes the view; it has no service side
			view.close();
			result.setSuccess(true);
		} else {
			result = execute(view.getEntityId(), key, type, view.operationData(), option == null ? OperateOption.create() : option, view.def);
			view.showOperationResult(result, key);
			view.afterOperation(type, result);
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
		view.firePlugins(p -> p.afterDoOperation(after));
		return result;
	}

	/**
	 * The service side of an operation on rows of an entity: the plug-ins of opplugins.&lt;key&gt; (entity definition,
	 * else the view's), their validators (rows with errors are left out), then the transaction and the store work.
	 */
	public static OperationResult execute(String entity, String key, String type, DynamicObject[] rows, OperateOption option, FormDef viewDef) {
		FormDef def = FormDef.find(entity);
		List<String> classes = def == null ? new ArrayList<>() : def.list("opplugins." + key);
		if (classes.isEmpty() && viewDef != null) {
			classes = viewDef.list("opplugins." + key);
		}
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String c : classes) {
			try {
				AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(c).getDeclaredConstructor().newInstance();
				p.init(key, option);
				plugins.add(p);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create operation plug-in " + c, e);
			}
		}
		OperationResult result = new OperationResult();
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		plugins.forEach(p -> p.onPreparePropertys(prepare));
		AddValidatorsEventArgs add = new AddValidatorsEventArgs();
		plugins.forEach(p -> p.onAddValidators(add));
		ExtendedDataEntity[] ext = new ExtendedDataEntity[rows.length];
		for (int i = 0; i < rows.length; i++) {
			ext[i] = new ExtendedDataEntity(rows[i], i);
		}
		boolean[] failed = new boolean[rows.length];
		for (AbstractValidator v : add.getValidators()) {
			v.init(key, ext);
			v.validate();
			for (Object[] err : v.getErrors()) {
				failed[((ExtendedDataEntity) err[0]).getDataEntityIndex()] = true;
				result.getAllErrorInfo().add((String) err[1]);
			}
		}
		List<DynamicObject> valid = new ArrayList<>();
		for (int i = 0; i < rows.length; i++) {
			if (!failed[i]) {
				valid.add(rows[i]);
			}
		}
		result.setSuccess(result.getAllErrorInfo().isEmpty());
		if (valid.isEmpty()) {
			result.setSuccess(false);
			result.setMessage(rows.length == 0 ? "请选择要执行的数据。" : null);
			return result;
		}
		BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(valid.toArray(new DynamicObject[0]));
		Map<Object, DynamicObject> before = new LinkedHashMap<>();
		try {
			plugins.forEach(p -> p.beginOperationTransaction(begin));
			DynamicObject[] done = begin.getDataEntities();
			for (DynamicObject row : done) {
				Object pk = row.getPkValue();
				before.put(row, pk == null ? null : Store.get(entity, pk));
				store(entity, type, row);
				result.getSuccessPkIds().add(row.getPkValue());
			}
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(done);
			plugins.forEach(p -> p.endOperationTransaction(end));
		} catch (RuntimeException e) {
			// the transaction rolls back: the store gets its rows back
			before.forEach((row, old) -> {
				Store.delete(entity, ((DynamicObject) row).getPkValue());
				if (old != null) {
					Store.save(old);
				}
			});
			result.getSuccessPkIds().clear();
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			result.getAllErrorInfo().add(String.valueOf(e.getMessage()));
			return result;
		}
		AfterOperationArgs after = new AfterOperationArgs(begin.getDataEntities());
		plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
		return result;
	}

	/** What an operation type does to one row in the store. */
	private static void store(String entity, String type, DynamicObject row) {
		String status = row.containsProperty("billstatus") ? "billstatus" : "status";
		switch (type) {
		case "submit":
			row.set(status, "B");
			break;
		case "audit":
			row.set(status, "C");
			break;
		case "unaudit":
			row.set(status, "A");
			break;
		case "enable":
			row.set("enable", "1");
			break;
		case "disable":
			row.set("enable", "0");
			break;
		case "delete":
			Store.delete(entity, row.getPkValue());
			return;
		case "save":
		case "saveandnew":
			break;
		default:
			return;
		}
		Store.save(row);
	}
}
