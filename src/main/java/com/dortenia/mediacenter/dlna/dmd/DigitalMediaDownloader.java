/*
 * Declares the download contract on top of the player wrapper: each overload takes a source and a
 * local target and reports success or failure as a boolean.
 */
package com.dortenia.mediacenter.dlna.dmd;

import com.dortenia.mediacenter.dlna.dmp.impl.DMPContextWrapper;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;

import java.io.File;

/**
 * 文件下载传输
 */
public abstract class DigitalMediaDownloader extends DMPContextWrapper {
	
	/**
	 * 下载文件
	 * @param mediaItem 要下载的资源
	 * @param destDirectory 要保存到的本地目录
	 * @return 下载是否成功
	 */
	public abstract boolean download(MediaItem mediaItem, String destDirectory);
	
	public abstract boolean download(MediaItem mediaItem, File destDirectory);
	
	public abstract boolean download(String fullPath, File file);
	
}
