/*
 * Fetches one image item's url over HTTP and writes the body to the item's path, returning a
 * status code instead of throwing. Code 0 means the file was written. Code 1 means a missing item
 * or url, 10 means images are limited to Wi-Fi and Wi-Fi is off, and 11 means no network. Code 3
 * means a missing response, a non-200 reply or a failed write, and 4 means a reply whose
 * Content-Type does not match. DownloadThread treats only 0 as success.
 */
package com.cyvilia.baikexing.adapter;

import android.text.TextUtils;

import com.cyvilia.baikexing.ApplicationImpl;
import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.media.ImageItem;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.utils.AppUtils;
import com.cyvilia.baikexing.utils.FileUtils;
import com.cyvilia.baikexing.utils.RegexUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

final public class ImageDownloader
{
    public static int download(ImageItem item)
    {
        if (item == null || TextUtils.isEmpty(item.url))
        {
            return 1;
        }
        else if (UserSettings.getInstance().isImagesOnlyOnWifi()
                && !AppUtils.isWifi(ApplicationImpl.getAppContext()))
        {
            return 10;
        }
        else if (!AppUtils.isNetworkAvailable())
        {
            return 11;
        }
        else
        {
            String url = item.url;
            // A url that matches the configured pattern has the configured suffix added before the
            // request.
            if (RegexUtils.match(Constants.URL_PATTERN, url) != null)
                url += Constants.URL_SUFFIX;
            HttpResponse rsp = HttpClient.get(url, null, true);
            if (rsp == null || rsp.getStatusLine().getStatusCode() != 200)
            {
                return 3;
            }
            else
            {
                File file = new File(item.path);
                // Parent directories are created before the type check, so they can exist even
                // when 4 is returned.
                file.getParentFile().mkdirs();
                // The body is written only when Content-Type matches; any other type, or none,
                // returns 4 without writing the file.
                Header contentType = rsp.getFirstHeader("Content-Type");
                if (contentType != null && RegexUtils.match("^Image/.*$",
                        contentType.getValue()) != null)
                {
                    try
                    {
                        if (FileUtils.writeStream(rsp.getEntity().getContent(), file))
                            return 0;
                    }
                    catch (IllegalStateException isx)
                    {}
                    catch (IOException iox)
                    {}
                    // Reached when writeStream returns false or when either exception is caught.
                    return 3;
                }
                else
                {
                    return 4;
                }
            }
        }
    }
}
