/*
 * Runs one FTP directory command in the background, chosen by the integer in params[0], with a map
 * in params[1] that holds the path under DIR_PATH. Making a directory calls checkDir with creation
 * on; checking calls it with creation off. Only the check reports its result, through
 * NormalOperationCallback.
 */
package com.minelix.ams501.fileManageTask;

import java.util.HashMap;

public class NormalOperationTask extends BaseTask {
		public static final int CMD_MKDIR = 1000;
		public static final int CMD_CHECK_USB_DIR = 1001;
		public static final String DIR_PATH = "dir_path";
		public NormalOperationCallback mNormalOperationCallback;
		public int mCmd;
		@Override
		protected Object doInBackground(Object... params) {
			int cmd = (Integer)params[0];
			mCmd = cmd;
			// ret stays null for an unknown command code.
			Boolean ret = null;
			if(cmd == CMD_MKDIR)
			{
				HashMap<String, Object> datas = (HashMap<String, Object>)params[1];
				ret = executeCmd(cmd, datas);
			}else if(cmd == CMD_CHECK_USB_DIR)
			{
				HashMap<String, Object> datas = (HashMap<String, Object>)params[1];
				ret = executeCmd(cmd, datas);
			}
			return ret;
		}

		public NormalOperationTask(NormalOperationCallback normalOperationCallback)
		{
			mNormalOperationCallback = normalOperationCallback;
		}
		
		public static interface NormalOperationCallback
		{
			public void onResult(boolean ret);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// A make-directory run never calls the callback, and executeCmd always returns false
			// for it.
			if(mCmd == CMD_CHECK_USB_DIR && mNormalOperationCallback != null){
				mNormalOperationCallback.onResult((Boolean)result);
			}
		}
		
		private boolean executeCmd(int cmd, HashMap<String, Object> datas)
		{
			boolean ret = false;
			switch (cmd)
			{
			case CMD_MKDIR:
			{
				// Each command opens its own FTP connection and disconnects afterwards if it is
				// still connected.
				openConnection();
				String dir = (String)datas.get(DIR_PATH);
				checkDir(dir, true);
				if (ftpClient.isConnected()) {
					disconnect();
				}
			}
				break;
			case CMD_CHECK_USB_DIR:
			{
				openConnection();
				String dir = (String)datas.get(DIR_PATH);
				ret = checkDir(dir, false);
				if (ftpClient.isConnected()) {
					disconnect();
				}
			}
				break;

			default:
				break;
			}
			
			return ret;
		}
}
