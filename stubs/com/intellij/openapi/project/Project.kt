// Stand-in for the host (IDE platform): the open project.
package com.intellij.openapi.project

interface Project
