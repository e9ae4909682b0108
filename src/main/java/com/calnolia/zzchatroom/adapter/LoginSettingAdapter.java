package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.LoginActivity;
import com.calnolia.zzchatroom.bean.LoginSettingInfo;
import com.calnolia.zzchatroom.view.CustomDia;

import java.util.List;

/**
 * Server choices of the login settings dialog: one row per LoginSettingInfo with a radio mark on
 * the selected zid. The custom entry (the one with an editable host) opens an input dialog for its
 * address and ports.
 */
public class LoginSettingAdapter extends BaseAdapter {

	private Context mContext;
	private List<LoginSettingInfo> list;
	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this with the first entry's zid. An empty list leaves it as "".
	 */
	private String selectedZId = "";

	public LoginSettingAdapter(Context context, List<LoginSettingInfo> list) {
		mContext = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		// The first entry is chosen until the caller selects another one.
		if (list.size() > 0) {
			selectedZId = list.get(0).getZid();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/** The entry with the given zid, or null. */
	public LoginSettingInfo getItem(String zid) {
		for (LoginSettingInfo info : list) {
			if (info.getZid() != null && info.getZid().equals(zid)) {
				return info;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getSelectedZId() {
		return selectedZId;
	}

	public void setSelectedZId(String zid) {
		selectedZId = zid;
		// Redrawing sets every radio mark from selectedZId, so only the row with that zid stays
		// checked.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_login_setting, null);
			holder = new ViewHolder();
			holder.check = (RadioButton) convertView.findViewById(R.id.rb_login_setting);
			holder.show = (TextView) convertView.findViewById(R.id.tv_login_setting_show);
			holder.host = (TextView) convertView.findViewById(R.id.tv_login_setting_host);
			holder.edit = (TextView) convertView.findViewById(R.id.tv_login_setting_edit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final LoginSettingInfo info = list.get(position);
		holder.show.setText(info.getShow());
		// The custom entry is found by LoginActivity.CUSTOM_ZID, not by its position.
		boolean custom = LoginActivity.CUSTOM_ZID.equals(info.getZid());
		if (custom) {
			// The custom entry shows its address, the built-in ones keep theirs hidden.
			String host = info.getHost() == null ? "" : info.getHost();
			String ports = info.getPorts() == null ? "" : info.getPorts();
			// An empty host shows 未设置 whatever the ports are. Otherwise host and port list are
			// joined by a colon, and a null port list leaves a trailing colon.
			holder.host.setText(host.isEmpty() ? "未设置" : host + ":" + ports);
			holder.host.setVisibility(View.VISIBLE);
			holder.edit.setVisibility(View.VISIBLE);
			holder.edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSettingCustomDia(info);
				}
			});
		} else {
			// A recycled row may keep the edit listener from a custom entry, but a GONE view takes
			// no taps.
			holder.host.setVisibility(View.GONE);
			holder.edit.setVisibility(View.GONE);
		}
		// This is set on every bind so a recycled row drops the mark of the row it showed before.
		holder.check.setChecked(info.getZid() != null && info.getZid().equals(selectedZId));
		View.OnClickListener select = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedZId(info.getZid());
			}
		};
		// The radio gets the listener as well because it takes its own taps. The redraw from
		// setSelectedZId then corrects every mark.
		convertView.setOnClickListener(select);
		holder.check.setOnClickListener(select);
		return convertView;
	}

	/**
	 * Input dialog for the custom server: the address and the port list (comma separated) are
	 * written back into info, and the entry becomes the selected one.
	 */
	public void showSettingCustomDia(final LoginSettingInfo info) {
		// Inputs are keyed by their label, so the confirm callback must read "地址" and "端口" with
		// the same text. Renaming one label means changing both places. Cancel leaves info
		// untouched.
		new CustomDia(mContext, CustomDia.DiaType.MULTIBTNORINPUT)
				.title("自定义服务器")
				.addInput("地址", info.getHost(), "服务器地址", 0, InputType.TYPE_CLASS_TEXT)
				.addInput("端口", info.getPorts(), "端口,多个用逗号分隔", 0, InputType.TYPE_CLASS_TEXT)
				.cancelText("取消")
				.cancelClick(new CustomDia.BtnCallback() {
					@Override
					public void onclick(CustomDia dia) {
						dia.dismiss();
					}
				})
				.confirmText("确定")
				.confirmClick(new CustomDia.BtnCallback() {
					@Override
					public void onclick(CustomDia dia) {
						// The values are stored trimmed, even when empty, by changing info in
						// place. The row therefore shows the new address after the redraw in
						// setSelectedZId.
						info.setHost(dia.inputTexts.get("地址").trim());
						info.setPorts(dia.inputTexts.get("端口").trim());
						setSelectedZId(info.getZid());
						dia.dismiss();
					}
				}).show();
	}

	static class ViewHolder {
		RadioButton check;
		TextView show, host, edit;
	}
}
