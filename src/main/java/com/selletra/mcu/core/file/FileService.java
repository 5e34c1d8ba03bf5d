package com.selletra.mcu.core.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.utility.StringUtils;

/**
 * Keeps the files of a v2 upload contract in the filecontent table. Each file's url is
 * file:///name, so UploadTask names the file it sends after the last segment of that url.
 */
@Service
public class FileService {

    @Autowired
    private MCUDBHelper db_helper;

    // Answers file name to filecontent id, in the order the files came.
    public Map<String, String> save(MultipartFile[] files, String contract_uuid) {
        Map<String, String> filename_id_map = new LinkedHashMap<String, String>();
        for (MultipartFile file : files) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                os.write(file.getBytes());
                String id = StringUtils.gen_uuid();
                String name = file.getOriginalFilename();
                db_helper.keep_file(contract_uuid, id, os, "file:///" + name, StringUtils.SHA1checksum(os));
                filename_id_map.put(name, id);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return filename_id_map;
    }
}
