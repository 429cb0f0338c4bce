package com.calvivio.zndx.data;

/**
 * 版本更新信息: the row of the Version table.
 */
public class VersionUpdata {
	public String version;
	//0 关闭, 1 提示, 2 每周, 3 每月
	public int whentoUpdata;
	public long updataTime;
	public String updatainterdaction;
	public String loadAddress;
}
