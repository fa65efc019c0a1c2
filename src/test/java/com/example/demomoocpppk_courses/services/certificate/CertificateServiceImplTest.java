/*
 * Integration tests that run the certificate service against the full Spring context and the real
 * repository. Each test empties the table, seeds rows through the row helper, calls one service
 * method, then re-reads rows to check what was stored. Creation times fall on distinct days, so
 * newest-first ordering is under the test's control. File checks use a JUnit temporary directory
 * as the upload folder, and only names meant to exist get a file there. Summary maps returned by
 * the service are checked key by key.
 */
package com.example.demomoocpppk_courses.services.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class CertificateServiceImplTest {

    @Autowired
    private CertificateService certificateService;

    @Autowired
    private CertificateRepository certificateRepository;

    @TempDir
    Path uploadDir;

    @BeforeEach
    void clearTable() {
        // Removes all rows in one bulk delete so rows left by earlier tests cannot shift counts or
        // ordering.
        certificateRepository.deleteAllInBatch();
    }

    /**
     * The day argument sets both the nip suffix and a midnight createdAt on that day of one fixed
     * month, so a larger day means a newer row; saving at once gives the row its id.
     */
    private Certificate row(String filename, int isActive, boolean deleted, int day) {
        Certificate cert = new Certificate();
        cert.setFilename(filename);
        cert.setNip("nip-" + day);
        cert.setIsActive(isActive);
        cert.setIsDeleted(deleted);
        cert.setCreatedAt(LocalDateTime.of(2024, 1, day, 0, 0));
        return certificateRepository.save(cert);
    }

    /**
     * Fetches by id so assertions see stored state, and orElseThrow fails the test if the row
     * vanished.
     */
    private Certificate reload(Certificate cert) {
        return certificateRepository.findById(cert.getId()).orElseThrow();
    }

    private List<Integer> ids(List<Certificate> certs) {
        return certs.stream().map(Certificate::getId).collect(Collectors.toList());
    }

    @Test
    void saveStoresRowThatIsListed() {
        Certificate cert = new Certificate();
        cert.setFilename("new.pdf");
        cert.setIsActive(1);

        // Deleted is left unset, so listing this row depends on the entity default of false.
        Certificate saved = certificateService.save(cert);

        assertNotNull(saved.getId());
        assertEquals(List.of(saved.getId()), ids(certificateService.findByStatusWithLimit(1, 5)));
    }

    @Test
    void findByFilenameIncludesDeletedRows() {
        Certificate deleted = row("gone.pdf", 1, true, 1);

        // A deleted row must still match by filename; after a second copy is added, the test only
        // requires some match.
        assertEquals(deleted.getId(), certificateService.findByFilename("gone.pdf").orElseThrow().getId());
        assertTrue(certificateService.findByFilename("unknown.pdf").isEmpty());
        row("gone.pdf", 1, false, 2);
        assertTrue(certificateService.findByFilename("gone.pdf").isPresent());
    }

    @Test
    void findByFilenameAndIsDeletedFalseLeavesOutDeletedCopy() {
        Certificate kept = row("same.pdf", 1, false, 1);
        row("same.pdf", 1, true, 2);

        assertEquals(List.of(kept.getId()), ids(certificateRepository.findByFilenameAndIsDeletedFalse("same.pdf")));
    }

    @Test
    void findByStatusWithLimitListsNewestUndeletedRowsWithStatus() {
        // Rows are inserted out of date order, so a newest-first result proves sorting by
        // createdAt rather than by id.
        Certificate oldest = row("a.pdf", 1, false, 1);
        Certificate newest = row("b.pdf", 1, false, 3);
        Certificate middle = row("c.pdf", 1, false, 2);
        // This row and the next are the newest, but they must be excluded for being deleted and
        // for having status 2.
        row("d.pdf", 1, true, 4);
        row("e.pdf", 2, false, 5);

        assertEquals(List.of(newest.getId(), middle.getId()), ids(certificateService.findByStatusWithLimit(1, 2)));
        List<Integer> all = List.of(newest.getId(), middle.getId(), oldest.getId());
        // Both a null limit and a zero limit return all three matching rows.
        assertEquals(all, ids(certificateService.findByStatusWithLimit(1, null)));
        assertEquals(all, ids(certificateService.findByStatusWithLimit(1, 0)));
    }

    @Test
    void handleDuplicateFilenamesRenamesOlderCopies() {
        // The newer copy is saved first, so the test shows that the kept row is chosen by
        // createdAt rather than by insertion order.
        Certificate newer = row("x.pdf", 1, false, 2);
        Certificate older = row("x.pdf", 1, false, 1);

        // One name shared by two rows gives 2 checked, 1 duplicate and 1 update: the older row
        // gets the -d suffix and the url_filename "duplicate".
        Map<String, Object> result = certificateService.handleDuplicateFilenames(null, 5);

        assertEquals(2, result.get("total_checked"));
        assertEquals(1, result.get("total_duplicates"));
        assertEquals(1, result.get("total_updated"));
        assertEquals("x.pdf", reload(newer).getFilename());
        assertEquals("x.pdf-d", reload(older).getFilename());
        assertEquals("duplicate", reload(older).getUrl_filename());
    }

    @Test
    void checkCertificateFileExistsDeactivatesMissingFiles() throws IOException {
        Files.createFile(uploadDir.resolve("have.pdf"));
        Certificate found = row("have.pdf", 1, false, 28);
        // There are 12 rows. With a null limit the assertions imply only the newest 10 are
        // checked: have.pdf on day 28 plus missing-11 down to missing-3. That leaves missing-1 and
        // missing-2 untouched.
        Certificate beyondDefaultLimit = row("missing-1.pdf", 1, false, 1);
        for (int day = 2; day <= 11; day++) {
            row("missing-" + day + ".pdf", 1, false, day);
        }

        Map<String, Object> result = certificateService.checkCertificateFileExists(uploadDir.toString(), null, null);

        assertEquals(10, result.get("total_checked"));
        assertEquals(1, result.get("files_found"));
        assertEquals(9, result.get("files_not_found"));
        assertEquals(9, result.get("certificates_updated"));
        List<?> missing = (List<?>) result.get("missing_files");
        assertEquals(9, missing.size());
        assertEquals("missing-11.pdf", ((Map<?, ?>) missing.get(0)).get("filename"));
        assertEquals(1, reload(found).getIsActive());
        assertEquals(1, reload(beyondDefaultLimit).getIsActive());
        // No reference to this row was kept, so it is looked up by name.
        assertEquals(0, certificateRepository.findFirstByFilename("missing-11.pdf").orElseThrow().getIsActive());
    }

    @Test
    void processFileCheckAndCleanupChecksRenamedCopyUnderNewName() throws IOException {
        Files.createFile(uploadDir.resolve("p.pdf"));
        Certificate newer = row("p.pdf", 1, false, 2);
        Certificate older = row("p.pdf", 1, false, 1);
        Certificate unnamed = row("", 1, false, 3);

        // Duplicate handling checks all 3 rows, but file checking counts only 2, which leaves the
        // empty filename out. The renamed copy is then checked as p.pdf-d, finds no file, and is
        // deactivated.
        Map<String, Object> result = certificateService.processFileCheckAndCleanup(uploadDir.toString(), 1, 5);

        assertEquals(3, ((Map<?, ?>) result.get("duplicate_handling")).get("total_checked"));
        assertEquals(2, ((Map<?, ?>) result.get("file_checking")).get("total_checked"));
        assertEquals(1, reload(newer).getIsActive());
        assertEquals("p.pdf-d", reload(older).getFilename());
        assertEquals(0, reload(older).getIsActive());
        assertEquals(1, reload(unnamed).getIsActive());
    }

    @Test
    void processCertificateWithFlowSetsKeptRowsByFileExistence() throws IOException {
        Files.createFile(uploadDir.resolve("k.pdf"));
        Certificate kept = row("k.pdf", 1, false, 3);
        Certificate copy = row("k.pdf", 1, false, 2);
        Certificate missing = row("m.pdf", 1, false, 1);

        // Step 2 checks 2 rows, kept and missing. The renamed copy keeps isActive 1, so renamed
        // rows are left out of the file check. The existing file sets 3 and the missing one sets
        // 0.
        Map<String, Object> result = certificateService.processCertificateWithFlow(uploadDir.toString(), null, 5);

        Map<?, ?> step1 = (Map<?, ?>) result.get("step1_duplicate_handling");
        Map<?, ?> step2 = (Map<?, ?>) result.get("step2_file_checking");
        assertEquals(3, step1.get("total_checked"));
        assertEquals(1, step1.get("duplicates_updated"));
        assertEquals(2, step2.get("total_file_checked"));
        assertEquals(1, step2.get("is_active_set_to_3"));
        assertEquals(1, step2.get("is_active_set_to_0"));
        assertEquals(3, reload(kept).getIsActive());
        assertEquals("k.pdf-d", reload(copy).getFilename());
        assertEquals(1, reload(copy).getIsActive());
        assertEquals(0, reload(missing).getIsActive());
    }
}
