/*
 * JPA entity mapped to the certificate table, with Lombok generating every getter and setter; the
 * database identity column assigns the id on insert.
 */
package com.example.demomoocpppk_courses.models;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "certificate")
@Getter
@Setter
public class Certificate {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String filename;
    private String url_filename;
    private String nip;
    private Integer isActive;
    /**
     * These defaults make a new instance count as not deleted and stamp it with its construction
     * time unless a setter overrides them.
     */
    private Boolean isDeleted = false;
    private LocalDateTime createdAt = LocalDateTime.now();
}
