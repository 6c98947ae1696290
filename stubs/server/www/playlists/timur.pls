[playlist]
File1=../music/lagu-enam.wav
Title1=Lagu Enam
Length1=0
File2=../music/lagu-tiga.wav
Title2=Lagu Tiga
Length2=0
NumberOfEntries=2
Version=2
