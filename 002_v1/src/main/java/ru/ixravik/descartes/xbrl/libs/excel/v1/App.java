/*
 * Converts every entry of a fixed jsons directory into an .xlsx workbook of the same base name in
 * a result directory, which is deleted and recreated before the loop. The mapper binds JViewLayer
 * through JViewLayerMixin's annotations. An entry that fails to parse is reported on stderr and
 * skipped. Exceptions from convert are not caught here.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

import ru.ixravik.descartes.xbrl.libs.excel.v1.model.JViewLayerMixin;
import ru.ixravik.descartes.xbrl.libs.excel.v1.service.JsonToExcel;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;

class App {
    private static final Logger log = LoggerFactory.getLogger(App.class);

    public static void main(String[] args) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Registered before the first readValue, so JSON layers bind with the mix-in's property
        // names.
        mapper.addMixIn(JViewLayer.class, JViewLayerMixin.class);

        JsonToExcel converter = new JsonToExcel();
        List<Path> jsons;
        // The listing is read whole and its directory handle closed at once.
        try (Stream<Path> listing = Files.list(Paths.get("src/main/java/ru/ixravik/xbrl/vkord/jsons"))) {
            jsons = listing.collect(Collectors.toList());
        }
        String resultPlace = "src/main/java/ru/ixravik/xbrl/vkord/result";
        FileSystemUtils.deleteRecursively(new File(resultPlace));
        // Deleting first clears earlier output. createDirectory throws if the path still exists or
        // its parent is missing.
        Files.createDirectory(Path.of(resultPlace));
        for (var iterator = jsons.iterator(); iterator.hasNext();) {
            var path = iterator.next();

            var fileName = path.getFileName().toString();
            log.info("parsing " + fileName);
            JsonView jsonView;
            try {
                jsonView = mapper.readValue(path.toFile(), JsonView.class);
            } catch (Exception e) {
                System.err.println(fileName + " convert fail \n" + e.getLocalizedMessage());
                continue;
            }
            // Example: "report.json" becomes "report.xlsx". A name without ".json" is kept as is.
            converter.convert(jsonView, Path.of(resultPlace, fileName.replace(".json", ".xlsx")).toString());
        }

    }
}
