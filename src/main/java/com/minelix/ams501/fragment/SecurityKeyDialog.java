/*
 * Dialog that collects a security key and, unless the address row is hidden, a host typed by the
 * user. Each edit of the host text clears the stored address and starts a thread that resolves the
 * text with InetAddress.getByName; a result is kept only if the text has not changed since. Writes
 * to address and ipAddressText are made under the dialog object's lock. The connect button checks
 * the key length and, when the address row is shown, that an address has resolved, then passes
 * key, type and address to the KeyCallback and dismisses the dialog.
 */
package com.minelix.ams501.fragment;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.minelix.ams501.R;

import com.minelix.ams501.util.AppLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SecurityKeyDialog extends BaseDialogFragment {
    /**
     * Kept in step with the key field by its text watcher; setKey turns null into an empty string.
     */
    public String key="";
    /**
     * Set to 0 on confirm whenever the address row is shown; otherwise passed on unchanged.
     */
    public int keyType = 0;
    public InetAddress address;
    /**
     * Latest host text; a resolver thread stores its result only if its host still equals this.
     */
    public String ipAddressText;
    public KeyCallback listener;
    public EditText keyEditText;
    /**
     * Hides the address row only when read by initDialogViews, so it must be set before the views
     * are built; the connect check reads it at click time.
     */
    public boolean addressHidden=false;
    public int minKeyLength = 8;  //安全认证Key最小的长度
    public SecurityKeyDialog() {
        super();
    }
    public void setListener(KeyCallback listener) {
        this.listener = listener;
    }
    /**
     * Can be called before the views exist; initDialogViews then puts the stored key into the
     * field.
     */
    public void setKey(String key){
        this.key=key;
        if(this.key==null) this.key="";
        if(keyEditText!=null) {
            keyEditText.setText(this.key);
            keyEditText.setSelection(this.key.length());
        }
    }
    @Override
    public String getLogTag() {
        return "SecurityKeyDialog";
    }
    @Override
    public int getLayoutId() {
        return R.layout.fragment_dialog_security_key;
    }
    @Override
    public void initViews(View view){
        super.initViews(view);
        initDialogViews(view);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * One thread per edit of the host text. Typing "abc" one letter at a time starts lookups for
     * "a", "ab" and "abc", and only the lookup whose host still equals the current text keeps its
     * result, so a slow earlier lookup cannot overwrite a newer one.
     */
    public class AddressResolver extends Thread {
        public String host;
        public AddressResolver(String host) {
            this.host = host;
            AppLog.debug("SecurityKeyDialog", String.format("before getByName[%d]=%b", System.currentTimeMillis(), address != null));
        }

        @Override
        public void run() {
            InetAddress resolved;
            try {
                // A blocking name lookup, which is why it runs off the UI thread; a failed lookup
                // leaves the result null.
                resolved = InetAddress.getByName(host);
                AppLog.debug("SecurityKeyDialog", "mAddr=");
                byte[] temp = resolved.getAddress();
                for(int i=0;i<temp.length;i++)
                {
                    AppLog.debug("SecurityKeyDialog", String.format("%02x ", temp[i]&0xff));
                }
                AppLog.debug("SecurityKeyDialog", "mAddr=" + resolved.toString());
            } catch (UnknownHostException e) {
                e.printStackTrace();
                resolved = null;
            }
            synchronized (SecurityKeyDialog.this) {
                if (host.equals(ipAddressText)) {
                    address = resolved;
                }
            }
            AppLog.debug("SecurityKeyDialog", String.format("after getByName[%d]=%b", System.currentTimeMillis(), resolved != null));
        }
    }
    public void initDialogViews(View view) {
        View parentAddr=view.findViewById(R.id.parent_addr);
        if(addressHidden){
            parentAddr.setVisibility(View.GONE);
        }
        view.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkPassed=true;
                // An empty key passes, while a non-empty key shorter than minKeyLength fails: with
                // the default of 8, "abc" fails and "" passes.
                if(key.length()<minKeyLength && !key.isEmpty()){
                    checkPassed=false;
                    appContext.toastHandlerShort(String.format("Key is too short"));
                }
                if(!addressHidden){
                    keyType=0;
                    // Fails while no lookup for the current text has succeeded, or when the
                    // address's first byte is 0.
                    if (address == null || address.getAddress()[0]==0){
                        checkPassed=false;
                        appContext.toastHandlerShort(String.format("Addr is invalid"));
                    }
                }
                // Both messages can show at once; the dialog closes only when every check passes,
                // and the listener is optional.
                if(checkPassed){
                    if(listener!=null){
                        listener.onConfirm(key,keyType,address);
                    }
                    dismiss();
                }
            }
        });

        keyEditText = (EditText) view.findViewById(R.id.edit_key);
        // Password variation masks the typed key.
        keyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        keyEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                key=s.toString();
            }
        });
        // Runs after keyEditText is assigned so the stored key appears in the field; the watcher
        // then writes the same text back to key.
        setKey(key);

        EditText editText = (EditText) view.findViewById(R.id.edit_ip_address);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing address before the new lookup starts means confirm cannot use an
                // address resolved for earlier text.
                synchronized (SecurityKeyDialog.this) {
                    ipAddressText = s.toString();
                    address = null;
                }
                // resolve ipaddress
                new AddressResolver(s.toString()).start();
            }
        });
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setAddressHidden(boolean addressHidden) {
        this.addressHidden = addressHidden;
    }

    /**
     * Receives the key, key type and resolved address when the user confirms; the address can be
     * null when the address row is hidden.
     */
    public static interface KeyCallback {
        public void onConfirm(String key,int type, InetAddress address);
    }
}
