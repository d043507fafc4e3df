package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;

/** Stand-in for the host's repository service; one object stands for both services. */
public class RepositoryService extends RepositoryAdminService {
    public RepositoryDataFE getRepositoryInfo(String name) {
        return (RepositoryDataFE) getRepositoryData(name);
    }
}
