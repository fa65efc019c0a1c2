/*
 * Repository for certificate rows. It looks rows up by filename and returns non-deleted rows of
 * one is_active value, newest first, capped at a row count.
 */
package com.example.demomoocpppk_courses.repositories;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The class-level transaction annotation applies to every repository method, including the
 * inherited save and saveAll.
 */
@Repository
@Transactional
public interface CertificateRepository extends JpaRepository<Certificate, Integer> {

    /**
     * This derived query has no is_deleted condition, so deleted rows can be returned.
     */
    Optional<Certificate> findFirstByFilename(String filename);
    /**
     * Returns every matching row, excluding rows flagged deleted.
     */
    List<Certificate> findByFilenameAndIsDeletedFalse(String filename);

    /**
     * The native query filters on status and the deleted flag, sorts by created_at descending, and
     * caps the result at limit rows.
     */
    @Query(value = "SELECT * FROM certificate c WHERE c.is_active = :status AND c.is_deleted = false ORDER BY c.created_at DESC LIMIT :limit", nativeQuery = true)
    List<Certificate> findByStatusWithLimit(@Param("status") Integer status, @Param("limit") Integer limit);
}
