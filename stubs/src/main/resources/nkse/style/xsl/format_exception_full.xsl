<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the host kernel: an exception as a whole page, its id, message and each cause. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <html>
      <head><title>Exception: <xsl:value-of select="(//ex[id])[last()]/id"/></title></head>
      <body>
        <xsl:for-each select="//ex">
          <div class="ex"><h3><xsl:value-of select="id"/></h3><p><xsl:value-of select="message"/></p></div>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
