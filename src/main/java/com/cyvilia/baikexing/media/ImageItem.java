/*
 * Equality and hashing use only id, so other fields may differ between equal items.
 */
package com.cyvilia.baikexing.media;

/**
 * 一张图片: id 为缓存键, key 为选择键, path 为本地缓存文件.
 * 同一 id 即同一张图片: 列表重新加载后的新对象与缓存中的旧对象相等.
 */
public final class ImageItem {
    public String id;
    public String itemId;
    public String url;
    public String path;
    public String key;
    public int type = 0;

    @Override
    public boolean equals(Object o) {
        // An item with a null id equals nothing, not even itself, and hashes to 0, so it cannot be
        // found again in a hash-based collection.
        return o instanceof ImageItem && id != null && id.equals(((ImageItem) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
