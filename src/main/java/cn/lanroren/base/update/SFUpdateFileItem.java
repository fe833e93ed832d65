/*
 * Plain holder for one file entry of an update config, filled through setters; of its fields, only
 * name can be read back in this class.
 */
package cn.lanroren.base.update;

/**
 * 升级配置文件中的一个文件项
 */
public class SFUpdateFileItem {
	private String name;
	private String ver;
	private String version;
	private String desc;
	private int size;
	private String update;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
