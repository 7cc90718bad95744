package com.cyvilia.baikexing.media;

/**
 * 一张图片: id 为缓存键, key 为选择键, path 为本地缓存文件.
 */
public final class ImageItem {
    public String id;
    public String itemId;
    public String url;
    public String path;
    public String key;
    public int type = 0;
}
