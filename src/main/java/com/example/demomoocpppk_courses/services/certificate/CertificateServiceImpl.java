/*
 * Batch maintenance for certificate rows, built on the repository's status-and-limit query. Each
 * batch fetches up to limit rows with the given is_active value, newest first. It groups the rows
 * by filename and renames all but the first row of each group by appending "-d". It then checks
 * whether uploadDir/filename exists and sets is_active from the result. processFileCheckAndCleanup
 * runs the two separate steps one after the other. processCertificateWithFlow does both in one
 * pass over a single fetch. Results come back as nested maps of counters and per-row detail maps
 * whose values are strings.
 */
package com.example.demomoocpppk_courses.services.certificate;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateServiceImpl implements CertificateService {

    /**
     * Injected by Spring through the field; no constructor wiring.
     */
    @Autowired
    private CertificateRepository certificateRepository;

    /**
     * Delegates to the first-match lookup, which does not exclude rows flagged deleted.
     */
    @Override
    public Optional<Certificate> findByFilename(String filename){
        return certificateRepository.findFirstByFilename(filename);
    }

    @Override
    public Certificate save(Certificate certificate){
        return certificateRepository.save(certificate);
    }

    /**
     * Only a positive limit is passed through, so limit 5 returns at most 5 rows. A null, 0 or -3
     * limit becomes a cap of 999999.
     */
    @Override
    public List<Certificate> findByStatusWithLimit(Integer status, Integer limit) {
        if (limit != null && limit > 0) {
            return certificateRepository.findByStatusWithLimit(status, limit);
        }
        // Jika limit tidak disediakan atau <= 0, gunakan nilai besar untuk mendapatkan semua data
        return certificateRepository.findByStatusWithLimit(status, 999999);
    }
    
    /**
     * Only rows whose file is missing are changed, and they are set to is_active 0. Rows whose
     * file exists keep their current status.
     */
    @Override
    public Map<String, Object> checkCertificateFileExists(String uploadDir, Integer status, Integer limit) {
        Map<String, Object> response = new HashMap<>();
        List<Certificate> activeCertificates = new ArrayList<>();
        
        // A null status falls back to 1 and a null limit to 10, so (null, null) reads the 10
        // newest rows with is_active 1. Non-null limits are passed as given.
        if (status != null) {
            // Ambil data dengan status tertentu dengan limit
            activeCertificates.addAll(certificateRepository.findByStatusWithLimit(status, limit != null ? limit : 10));
        } else {
            // Default: ambil data dengan status 1 dengan limit
            activeCertificates.addAll(certificateRepository.findByStatusWithLimit(1, limit != null ? limit : 10));
        }
        
        int totalChecked = 0;
        int filesFound = 0;
        int filesNotFound = 0;
        List<Map<String, String>> missingFiles = new ArrayList<>();
        List<Certificate> certificatesToUpdate = new ArrayList<>();
        
        for (Certificate cert : activeCertificates) {
            // Rows with a null or empty filename are skipped and left out of total_checked.
            if (cert.getFilename() != null && !cert.getFilename().isEmpty()) {
                totalChecked++;
                
                // Konstruksi path file
                String filePath = uploadDir + "/" + cert.getFilename();
                // The path is plain concatenation, so uploadDir "/uploads" and filename "a.pdf"
                // give "/uploads/a.pdf".
                File file = new File(filePath);
                
                // Cek apakah file ada
                if (file.exists()) {
                    filesFound++;
                } else {
                    filesNotFound++;
                    
                    // Tambahkan ke daftar file yang tidak ditemukan
                    Map<String, String> missingFileInfo = new HashMap<>();
                    missingFileInfo.put("id", String.valueOf(cert.getId()));
                    missingFileInfo.put("filename", cert.getFilename());
                    missingFileInfo.put("nip", cert.getNip());
                    // current_status is recorded before is_active is set to 0 below, so the report
                    // shows the value read from the database.
                    missingFileInfo.put("current_status", String.valueOf(cert.getIsActive()));
                    missingFiles.add(missingFileInfo);
                    
                    // Update is_active menjadi 0
                    cert.setIsActive(0);
                    // The changed entity is collected so that every update is written in one
                    // saveAll call after the loop.
                    certificatesToUpdate.add(cert);
                }
            }
        }
        
        // Simpan semua perubahan sekaligus
        if (!certificatesToUpdate.isEmpty()) {
            // saveAll is skipped when no file was missing.
            certificateRepository.saveAll(certificatesToUpdate);
        }
        
        response.put("success", true);
        response.put("total_checked", totalChecked);
        response.put("files_found", filesFound);
        response.put("files_not_found", filesNotFound);
        response.put("missing_files", missingFiles);
        // This count always equals files_not_found, because each missing file adds exactly one row
        // to the update list.
        response.put("certificates_updated", certificatesToUpdate.size());
        
        return response;
    }
    
    /**
     * Rows with the same non-empty filename are grouped, and every row after the first in each
     * group is renamed and saved.
     */
    @Override
    public Map<String, Object> handleDuplicateFilenames(Integer status, Integer limit) {
        Map<String, Object> response = new HashMap<>();
        List<Certificate> certificates = new ArrayList<>();
        
        if (status != null) {
            // Ambil data dengan status tertentu dengan limit
            certificates.addAll(certificateRepository.findByStatusWithLimit(status, limit != null ? limit : 10));
        } else {
            // Default: ambil data dengan status 1 dengan limit
            certificates.addAll(certificateRepository.findByStatusWithLimit(1, limit != null ? limit : 10));
        }
        
        // Kelompokkan sertifikat berdasarkan filename
        Map<String, List<Certificate>> groupedByFilename = new HashMap<>();
        // Each group keeps query order, newest created_at first, so index 0 of a group is the
        // newest row with that filename.
        for (Certificate cert : certificates) {
            if (cert.getFilename() != null && !cert.getFilename().isEmpty()) {
                String filename = cert.getFilename();
                if (!groupedByFilename.containsKey(filename)) {
                    groupedByFilename.put(filename, new ArrayList<>());
                }
                groupedByFilename.get(filename).add(cert);
            }
        }
        
        int totalDuplicates = 0;
        int totalUpdated = 0;
        List<Map<String, Object>> duplicateDetails = new ArrayList<>();
        
        // Proses setiap grup filename yang memiliki duplikat
        for (Map.Entry<String, List<Certificate>> entry : groupedByFilename.entrySet()) {
            // HashMap iteration order is unspecified, so duplicate_details does not follow any
            // particular filename order.
            List<Certificate> duplicates = entry.getValue();
            
            // Only groups of two or more count. totalDuplicates counts filenames, not rows, so
            // three rows named "a.pdf" give total_duplicates 1 and total_updated 2.
            if (duplicates.size() > 1) {
                totalDuplicates++;
                
                Map<String, Object> duplicateInfo = new HashMap<>();
                duplicateInfo.put("filename", entry.getKey());
                duplicateInfo.put("count", duplicates.size());
                
                List<Map<String, String>> updatedRecords = new ArrayList<>();
                
                // Update duplikat (kecuali yang pertama)
                for (int i = 1; i < duplicates.size(); i++) {
                    // The loop starts at 1, so the first (newest) row keeps its filename.
                    Certificate cert = duplicates.get(i);
                    String originalFilename = cert.getFilename();
                    // The suffix is the same for every extra row, so with three "a.pdf" rows both
                    // renamed rows become "a.pdf-d".
                    String newFilename = originalFilename + "-d";
                    
                    // Update filename dan url_filename
                    cert.setFilename(newFilename);
                    // url_filename is set to the literal "duplicate" as a marker.
                    cert.setUrl_filename("duplicate");
                    
                    // Simpan perubahan
                    certificateRepository.save(cert);
                    // Each renamed row is saved as soon as it changes, rather than in a batch.
                    totalUpdated++;
                    
                    // Tambahkan ke daftar record yang diupdate
                    Map<String, String> record = new HashMap<>();
                    record.put("id", String.valueOf(cert.getId()));
                    record.put("old_filename", originalFilename);
                    record.put("new_filename", newFilename);
                    record.put("nip", cert.getNip());
                    updatedRecords.add(record);
                }
                
                duplicateInfo.put("updated_records", updatedRecords);
                duplicateDetails.add(duplicateInfo);
            }
        }
        
        response.put("success", true);
        // total_checked counts every fetched row, including rows with blank filenames. This
        // differs from checkCertificateFileExists, which counts only non-blank ones.
        response.put("total_checked", certificates.size());
        response.put("total_duplicates", totalDuplicates);
        response.put("total_updated", totalUpdated);
        response.put("duplicate_details", duplicateDetails);
        
        return response;
    }
    
    /**
     * Both steps get the same status and limit and run in this order. The file check runs its own
     * fresh query, so rows renamed in step one come back under their "-d" names and are looked up
     * on disk with that name.
     */
    @Override
    public Map<String, Object> processFileCheckAndCleanup(String uploadDir, Integer status, Integer limit) {
        Map<String, Object> response = new HashMap<>();
        
        // 1. Handle duplicate filenames
        Map<String, Object> duplicateResult = handleDuplicateFilenames(status, limit);
        
        // 2. Check file existence and update is_active
        Map<String, Object> fileCheckResult = checkCertificateFileExists(uploadDir, status, limit);
        
        response.put("success", true);
        response.put("duplicate_handling", duplicateResult);
        response.put("file_checking", fileCheckResult);
        
        return response;
    }
    
    /**
     * One fetch feeds both steps. The file check covers only the first row of each filename group,
     * and that row is updated whether or not its file exists.
     */
    @Override
    public Map<String, Object> processCertificateWithFlow(String uploadDir, Integer status, Integer limit) {
        Map<String, Object> response = new HashMap<>();
        List<Certificate> certificates = new ArrayList<>();
        
        if (status != null) {
            certificates.addAll(certificateRepository.findByStatusWithLimit(status, limit != null ? limit : 10));
        } else {
            certificates.addAll(certificateRepository.findByStatusWithLimit(1, limit != null ? limit : 10));
        }
        
        // Grouping works as in handleDuplicateFilenames: blank filenames are dropped and each list
        // keeps newest-first order.
        Map<String, List<Certificate>> groupedByFilename = new HashMap<>();
        for (Certificate cert : certificates) {
            if (cert.getFilename() != null && !cert.getFilename().isEmpty()) {
                String filename = cert.getFilename();
                if (!groupedByFilename.containsKey(filename)) {
                    groupedByFilename.put(filename, new ArrayList<>());
                }
                groupedByFilename.get(filename).add(cert);
            }
        }
        
        int totalDuplicates = 0;
        int duplicatesUpdated = 0;
        List<Map<String, Object>> duplicateDetails = new ArrayList<>();
        List<Certificate> certificatesForFileCheck = new ArrayList<>();
        
        for (Map.Entry<String, List<Certificate>> entry : groupedByFilename.entrySet()) {
            List<Certificate> group = entry.getValue();
            
            if (group.size() > 1) {
                totalDuplicates++;
                
                Map<String, Object> duplicateInfo = new HashMap<>();
                duplicateInfo.put("filename", entry.getKey());
                duplicateInfo.put("count", group.size());
                
                List<Map<String, String>> updatedRecords = new ArrayList<>();
                
                for (int i = 1; i < group.size(); i++) {
                    Certificate cert = group.get(i);
                    String originalFilename = cert.getFilename();
                    String newFilename = originalFilename + "-d";
                    
                    cert.setFilename(newFilename);
                    cert.setUrl_filename("duplicate");
                    certificateRepository.save(cert);
                    duplicatesUpdated++;
                    
                    Map<String, String> record = new HashMap<>();
                    record.put("id", String.valueOf(cert.getId()));
                    record.put("old_filename", originalFilename);
                    record.put("new_filename", newFilename);
                    record.put("nip", cert.getNip());
                    updatedRecords.add(record);
                }
                
                duplicateInfo.put("updated_records", updatedRecords);
                duplicateDetails.add(duplicateInfo);
                
                // Only index 0 goes to the file check. Rows renamed with "-d" are never checked,
                // so three "a.pdf" rows lead to one file check.
                certificatesForFileCheck.add(group.get(0));
            } else {
                // A single-row group is checked as is, with no rename.
                certificatesForFileCheck.add(group.get(0));
            }
        }
        
        int totalFileChecked = 0;
        int filesFound = 0;
        int filesNotFound = 0;
        // isActiveSetTo0 always equals filesNotFound, and isActiveSetTo3 always equals filesFound.
        int isActiveSetTo0 = 0;
        int isActiveSetTo3 = 0;
        List<Map<String, String>> fileCheckDetails = new ArrayList<>();
        
        for (Certificate cert : certificatesForFileCheck) {
            // Every row reaching here came from a group keyed by a non-empty filename and was
            // never renamed, so this check passes for each of them.
            if (cert.getFilename() != null && !cert.getFilename().isEmpty()) {
                totalFileChecked++;
                
                String filePath = uploadDir + "/" + cert.getFilename();
                File file = new File(filePath);
                
                Map<String, String> fileInfo = new HashMap<>();
                fileInfo.put("id", String.valueOf(cert.getId()));
                fileInfo.put("filename", cert.getFilename());
                fileInfo.put("nip", cert.getNip());
                // old_is_active is captured before the status is overwritten below.
                fileInfo.put("old_is_active", String.valueOf(cert.getIsActive()));
                
                if (file.exists()) {
                    filesFound++;
                    // An existing file sets is_active to 3. A missing file sets it to 0. Unlike
                    // checkCertificateFileExists, rows whose file is present are changed too.
                    cert.setIsActive(3);
                    isActiveSetTo3++;
                    fileInfo.put("file_exists", "true");
                    fileInfo.put("new_is_active", "3");
                } else {
                    filesNotFound++;
                    cert.setIsActive(0);
                    isActiveSetTo0++;
                    fileInfo.put("file_exists", "false");
                    fileInfo.put("new_is_active", "0");
                }
                
                // Every checked row is saved, with one save call per row.
                certificateRepository.save(cert);
                fileCheckDetails.add(fileInfo);
            }
        }
        
        // Buat hasil untuk kedua step
        Map<String, Object> step1Result = new HashMap<>();
        // total_checked counts all fetched rows, including those skipped for a blank filename.
        step1Result.put("total_checked", certificates.size());
        step1Result.put("total_duplicates", totalDuplicates);
        step1Result.put("duplicates_updated", duplicatesUpdated);
        step1Result.put("duplicate_details", duplicateDetails);
        
        Map<String, Object> step2Result = new HashMap<>();
        step2Result.put("total_file_checked", totalFileChecked);
        step2Result.put("files_found", filesFound);
        step2Result.put("files_not_found", filesNotFound);
        step2Result.put("is_active_set_to_0", isActiveSetTo0);
        step2Result.put("is_active_set_to_3", isActiveSetTo3);
        step2Result.put("file_check_details", fileCheckDetails);
        
        // Gabungkan hasil ke format response yang lebih terstruktur
        response.put("success", true);
        // Both step results are nested under separate keys, while success sits at the top level.
        response.put("step1_duplicate_handling", step1Result);
        response.put("step2_file_checking", step2Result);
        
        return response;
    }

}
