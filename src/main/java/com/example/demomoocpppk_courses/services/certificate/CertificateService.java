/*
 * Service contract for certificate rows. It covers lookup and save, plus batch jobs that rename
 * duplicate filenames and check stored files against an upload directory.
 */
package com.example.demomoocpppk_courses.services.certificate;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface CertificateService {

    public Optional<Certificate> findByFilename(String filename);
    Certificate save(Certificate certificate);
    public List<Certificate> findByStatusWithLimit(Integer status, Integer limit);
    /**
     * Each batch method below returns a map of counts and per-row details built to be sent back as
     * a response.
     */
    public Map<String, Object> handleDuplicateFilenames(Integer status, Integer limit);
    public Map<String, Object> checkCertificateFileExists(String uploadDir, Integer status, Integer limit);
    public Map<String, Object> processFileCheckAndCleanup(String uploadDir, Integer status, Integer limit);
    /**
     * Runs duplicate handling and the file check on one fetched set of rows.
     */
    public Map<String, Object> processCertificateWithFlow(String uploadDir, Integer status, Integer limit);
}
