/*
 * Static entry points that hand Excel import and export to the import and export service
 * implementations. Import passes its input stream, structure lookup function and output stream
 * straight through and lets checked exceptions escape. Export makes sure the caller receives a
 * ByteArrayOutputStream and turns any failure into an unchecked exception.
 */
package ru.ixravik.descartes.xbrl.libs.excel.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl.ExcelExportServiceImpl;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.ExcelImportServiceImpl;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto.UnidataTemplatesTableGetterParams;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;

public class ExcelAPIService {

    /**
     * The lookup function is handed to the importer as is, so the importer decides when, and how
     * often, it is called.
     */
    public static UnidataTemplatesTableGetterParams ImportExcel(
            InputStream excelFileInputStream,
            Function<UnidataTemplatesTableGetterParams, Map<String, UnidataTemplatesTable>> getStructureTablesWithUT,
            OutputStream xbrlFileStream
    ) throws Exception {
        return ExcelImportServiceImpl
                .importExcel(excelFileInputStream, getStructureTablesWithUT, xbrlFileStream);
    }

    public static ByteArrayOutputStream exportExcel(
            List<AbstractJson> abstractJson,
            boolean extraRcCode,
            boolean technicalLabel,
            boolean factNameSwitch,
            String entryPoint
    ) {
        try {
            OutputStream os = ExcelExportServiceImpl.convert(abstractJson, extraRcCode, technicalLabel, factNameSwitch, entryPoint);
            // When the converter already wrote into an in-memory buffer, that same buffer is
            // returned, so the caller gets exactly the bytes the converter produced.
            if (os instanceof ByteArrayOutputStream) {
                return (ByteArrayOutputStream) os;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            os.write(baos.toByteArray());
            return baos;
        } catch (Exception e) {
            // Checked and unchecked failures from conversion both come out as a RuntimeException
            // with the original as its cause, so callers need no throws clause.
            throw new RuntimeException("Ошибка при экспорте в Excel", e);
        }
    }

}
