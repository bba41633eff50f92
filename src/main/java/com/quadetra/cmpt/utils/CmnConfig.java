package com.quadetra.cmpt.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collection;

/**
 * 通用解析Config(格式Config)的类
 *
 * 格式如下: <br/>
 * 0=项目类型,项个数 <br/>
 * 项目类型=第1个值<br/>
 * ...<br/>
 * 项目类型=第n个值<br/>
 * 0=下一个项目类型,项个数 <br/>
 * ...<br/>
 *
 */
public class CmnConfig {
	/**
	 * config块的抽象定义
	 */
	public static interface ICmnConfigCallback {
		/**
		 * 当开始读取第n个项的说明文件时调用
		 * 
		 * @param id
		 *            n
		 * @param itemCount
		 *            项的个数
		 */
		void onStart(int id, int itemCount);

		/**
		 * 当读取到第n个项的第i行时调用
		 * 
		 * @param id
		 *            n
		 * @param index
		 *            项的行数, 从0开始
		 * @param value
		 *            项的值
		 */
		void onStep(int id, int index, String value);

		/**
		 * 当读取第n个项完成时调用
		 * 
		 * @param id
		 *            n
		 */
		void onFinished(int id);
	}

	/**
	 * Config读取类
	 */
	public static class CmnConfigReader {
		private final ICmnConfigCallback mCallback;

		protected CmnConfigReader(ICmnConfigCallback cb) {
			mCallback = cb;
		}

		private BufferedReader mReader = null;

		/**
		 * 打开指定的配置文件
		 * 
		 * @param file
		 *            配置文件路径
		 */
		protected void open(String file) throws Throwable {
			mReader = new BufferedReader(new FileReader(file));
		}

		/**
		 * 分析配置文件
		 */
		public boolean parse() {
			try {
				String itemPre = null;
				String line;
				int itemType = 0;
				int itemIndex = 0;
				int itemCnt = 0;
				while (null != (line = mReader.readLine())) {
					// A "0=type,count" line starts a new block and first finishes the previous
					// one.
					if (line.startsWith("0=")) {
						// 新的块
						if (null != itemPre) {
							mCallback.onFinished(itemType);
						}
						line = line.substring("0=".length());

						final String[] items = line.split(",");
						// A missing comma or a non-number throws here, and parse returns false.
						// Callbacks already made are not undone.
						itemType = Integer.valueOf(items[0]);
						// The count is only reported. The number of onStep calls is never checked
						// against it.
						itemCnt = Integer.valueOf(items[1]);
						itemIndex = 0;

						itemPre = String.format("%d=", itemType);

						mCallback.onStart(itemType, itemCnt);
						continue;
					}

					// Lines before the first header, or with another type prefix, are skipped
					// without notice.
					if (null != itemPre && line.startsWith(itemPre)) {
						mCallback.onStep(itemType, itemIndex++,
								line.substring(itemPre.length()));
					}
				}

				// The last block is finished only when the end of the file is reached normally.
				if (null != itemPre) {
					mCallback.onFinished(itemType);
				}

				return true;
			} catch (Throwable e) {
				Logger.e(e);
				return false;
			}
		}

		/**
		 * 关闭配置文件
		 */
		protected void close() {
			FileUtils.closeQuietly(mReader);
		}
	}

	/**
	 * Config文件写出类
	 */
	public static class CmnConfigWriter {
		private BufferedWriter mWriter = null;

		/**
		 * 打开指定的配置文件
		 * 
		 * @param file
		 *            配置文件路径
		 */
		protected void open(String file) throws Throwable {
			mWriter = new BufferedWriter(new FileWriter(file));
		}

		/**
		 * 添加一个项目块
		 * 
		 * @param type
		 *            项目类型
		 * @param values
		 *            项目的值
		 * @return true = 成功, false = 错误
		 */
		public boolean add(int type, Collection<String> values) {
			// A type of 0 would write value lines starting "0=", which parse reads back as block
			// headers.
			if (0 == type || null == values)
				return false;
			try {
				// head
				mWriter.write(String.format("0=%d,%d", type, values.size()));
				mWriter.newLine();

				// values
				for (String line : values) {
					// A value that contains a line break splits into extra lines. Those lines lack
					// the prefix, so parse drops them.
					mWriter.write(String.format("%d=", type) + line);
					mWriter.newLine();
				}
				return true;
			} catch (Throwable e) {
				Logger.e(e);
				return false;
			}
		}

		/**
		 * 添加一个项目块
		 * 
		 * @param type
		 *            项目类型
		 * @param values
		 *            项目的值
		 * @return true = 成功, false = 错误
		 */
		public boolean add(int type, String[] values) {
			if (0 == type || null == values)
				return false;
			try {
				// head
				mWriter.write(String.format("0=%d,%d", type, values.length));
				mWriter.newLine();

				// values
				for (String line : values) {
					mWriter.write(String.format("%d=", type) + line);
					mWriter.newLine();
				}
				return true;
			} catch (Throwable e) {
				Logger.e(e);
				return false;
			}
		}

		/**
		 * 关闭配置文件
		 */
		public void close() {
			FileUtils.closeQuietly(mWriter);
		}
	}

	/**
	 * 创建Config写入类并打开配置文件(须close)
	 * 
	 * @param file
	 *            配置文件路径
	 * @return 写入类, 失败时为null
	 */
	public static CmnConfigWriter createWriter(String file) {
		// Output is buffered and the file stays open until close is called.
		final CmnConfigWriter writer = new CmnConfigWriter();
		try {
			writer.open(file);
			return writer;
		} catch (Throwable e) {
			Logger.e(e);
		}
		return null;
	}

	/**
	 * 解析配置文件
	 * 
	 * @param file
	 *            配置文件路径
	 * @param cb
	 *            回调函数
	 */
	public static boolean parse(String file, ICmnConfigCallback cb) {
		final CmnConfigReader reader = new CmnConfigReader(cb);
		try {
			reader.open(file);
			return reader.parse();
		} catch (Throwable e) {
			Logger.e(e);
			return false;
		} finally {
			reader.close();
		}
	}

	/**
	 * 私有的构造函数使不能创建该类的对象
	 */
	private CmnConfig() {
	}
}
